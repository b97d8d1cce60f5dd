// Stand-in for the Play in-app billing helper's Inventory: the stand-in store sells nothing,
// so every inventory it answers is empty.
package xtv.launcher.utils.billing;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return getPurchase(sku) != null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
