// Stand-in for the app store's billing service: it answers unpaid unless a test's own call sets it paid.
package billing;

public class Billing {
    private static boolean paid;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static boolean purchase(String productId) {
        return paid;
    }
}
