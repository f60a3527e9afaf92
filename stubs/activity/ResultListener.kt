// Stand-in for the Flutter engine's activity result listener.
package activity

/**
 * Empty here, unlike Flutter's, which declares onActivityResult.
 */
interface ResultListener
