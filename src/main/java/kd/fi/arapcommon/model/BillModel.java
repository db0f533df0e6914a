/*
 * Field names of a receivable bill type, so that shared helpers can work on the rows of any bill.
 */
package kd.fi.arapcommon.model;

public class BillModel {

    public String E_BASEUNIT = "e_baseunitid";
    public String E_QUANTITY = "e_quantity";
    public String E_UNITPRICE = "e_unitprice";
    public String E_TAXUNITPRICE = "e_taxunitprice";
    public String E_DISCOUNTMODE = "e_discountmode";
    public String E_DISCOUNTRATE = "e_discountrate";
    public String E_DISCOUNTAMOUNT = "e_discountamount";
    public String HEAD_ISINCLUDETAX = "isincludetax";
}
