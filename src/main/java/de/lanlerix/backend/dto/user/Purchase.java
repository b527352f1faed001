package de.lanlerix.backend.dto.user;

/**
 * A product the user bought, as the backend lists it.
 */
public class Purchase {

    private String productId;

    public Purchase() {
    }

    public String getProductId() {
        return this.productId;
    }
}
