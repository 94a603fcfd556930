/*
 * Defines an empty class that holds no state and has no behavior.
 */
package soft.eac.pushes.data;

public class Notification {
}
