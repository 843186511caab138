/* Part of the billing stand-in (see IabHelper): one purchase of a product. */
package lorlelix.andrew.headachelog.util;

public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
