/*
 * Gives the field-name model of a bill entity.
 */
package kd.fi.arapcommon.model;

public class BillModelFactory {

    private BillModelFactory() {
    }

    /**
     * The revenue confirmation bill (ar_revcfmbill) uses the field names of the plain model.
     */
    public static BillModel getModel(String entity) {
        if ("ar_revcfmbill".equals(entity)) {
            return new BillModel();
        }
        throw new IllegalArgumentException("No bill model for " + entity);
    }
}
