// Stand-in for a card-payment (billing) service, which is not rebuilt here. PaymentActivity hands
// it the amount due; its answering part always answers unpaid. Only a test may replace that part
// (set CardPayment.processor to a Processor of its own) to answer paid.
package cardpayment;

public final class CardPayment {
    public interface Processor {
        // True when the amount was paid.
        boolean charge(float amount);
    }

    public static Processor processor = new Processor() {
        @Override
        public boolean charge(float amount) {
            return false;
        }
    };

    public static boolean pay(float amount) {
        return processor.charge(amount);
    }
}
