// Stand-in for the Play in-app billing helper's SkuDetails: the listed price of an item.
package xtv.launcher.utils.billing;

public class SkuDetails {
    private final String price;
    private final String priceCurrencyCode;

    public SkuDetails(String price, String priceCurrencyCode) {
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
