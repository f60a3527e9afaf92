/*
 * A marker interface with no members to implement.
 */
package listener

interface CompletionListener
