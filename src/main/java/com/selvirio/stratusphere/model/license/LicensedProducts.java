package com.selvirio.stratusphere.model.license;

/**
 * Enum to represent all possible
 * products that can be licensed
 */
public enum LicensedProducts {

    /**
     * Each productId is the bit position used in vector values, so ids must stay distinct and
     * below 32, since Java masks larger shift counts.
     */
    STRATUSPHERE_ASSESSMENT((byte) 0),
    STRATUSPHERE_DIAGNOSTICS((byte) 1),
    PROFILE_UNITY((byte) 2),
    @Deprecated
    PROFILE_UNITY_PRO((byte) 3),
    SUPPORT_CENTER((byte) 4),
    DESIGNER((byte) 5),
    STRATUSPHERE_FIT_SERVER((byte) 6),
    STRATUSPHERE_PREVIEW((byte) 7);

    private final byte productId;

    LicensedProducts(byte productId) {
        this.productId = productId;
    }

    /**
     * Returns an int representing the bitwise combination of all of the given
     * LicensedProducts. This value can be compared against a license's bitwise vectorValue
     * to determine if the given LicensedProducts are licensed.
     */
    public static int getVectorValue(LicensedProducts... licensedProducts) {
        // PROFILE_UNITY and DESIGNER give 4 | 32 = 36. No arguments give 0, and repeated products
        // change nothing.
        int licenseProductValue = 0;

        for (LicensedProducts licensedProduct : licensedProducts) {
            licenseProductValue |= (1 << licensedProduct.getProductId());
        }

        return licenseProductValue;
    }

    public byte getProductId() {
        return productId;
    }

    public boolean isLicensed(int vectorValue) {
        // Vector 36 tests true for DESIGNER, because 36 & 32 = 32.
        int bitValue = 1 << this.getProductId();
        return (vectorValue & bitValue) == bitValue;
    }
}
