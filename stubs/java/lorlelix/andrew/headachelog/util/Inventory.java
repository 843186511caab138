/* Part of the billing stand-in (see IabHelper): the owned purchases, always none. */
package lorlelix.andrew.headachelog.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
