/*
 * Declares an empty public class with no members and no behaviour.
 */
package sns.myControl;

public final class ResourceStub {
}
