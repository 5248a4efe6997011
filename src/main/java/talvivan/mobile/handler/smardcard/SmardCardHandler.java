/*
 * Declares an empty class with no fields or methods.
 */
package talvivan.mobile.handler.smardcard;

public class SmardCardHandler {
}
