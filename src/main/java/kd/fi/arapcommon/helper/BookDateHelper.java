/*
 * The book date of a receivable (or payable) bill: it follows the business date, may not fall before
 * the start date of the org's initialisation, and may not fall before the dates of the source bills.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BookDateHelper {

    private BookDateHelper() {
    }

    /**
     * Sets the book date to the business date, then its range.
     *
     * @param isAr true for a receivable bill (init entity ar_init), false for a payable one (ap_init)
     */
    public static void setBookDateAndRange(IFormView view, boolean isAr) {
        IDataModel model = view.getModel();
        model.setValue("bookdate", model.getValue("bizdate"));
        setBookDateRange(view, isAr);
    }

    /**
     * The earliest book date is the start date of the org's initialisation; without an org or an
     * init the range is left open.
     */
    public static void setBookDateRange(IFormView view, boolean isAr) {
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        DateEdit bookDate = view.getControl("bookdate");
        if (org == null || bookDate == null) {
            return;
        }
        Date startDate = new InitHelper(org.getLong("id"), isAr ? "ar_init" : "ap_init").getStartDate();
        if (startDate != null) {
            bookDate.setMinDate(startDate);
        }
    }

    /**
     * The latest business date of the stored source bills (sourcebilltype, row ids e_srcbillid),
     * null when the bill has none.
     */
    public static Date getSrcLatestDate(IDataModel model) {
        String sourceBillType = (String) model.getValue("sourcebilltype");
        if (sourceBillType == null || sourceBillType.isEmpty()) {
            return null;
        }
        Set<Long> srcBillIds = new LinkedHashSet<>();
        int rowCount = model.getEntryRowCount("entry");
        for (int i = 0; i < rowCount; i++) {
            Object srcBillId = model.getValue("e_srcbillid", i);
            if (srcBillId != null && ((Long) srcBillId) != 0L) {
                srcBillIds.add((Long) srcBillId);
            }
        }
        Date latest = null;
        for (DynamicObject src : QueryServiceHelper.query(sourceBillType, "bizdate",
            new QFilter[] {new QFilter("id", "in", srcBillIds)})) {
            Date bizDate = src.getDate("bizdate");
            if (bizDate != null && (latest == null || bizDate.after(latest))) {
                latest = bizDate;
            }
        }
        return latest;
    }
}
