/*
 * A class with no members; its instances differ only by identity.
 */
package route

class Route
