/*
 * The list's upgrade operation deletes duplicate and orphan ar_init rows and unfinished
 * rows without period bills, links each remaining row to its org's existing or a new ar_policy,
 * and a second run finds nothing to upgrade.
 */
package kd.fi.ar.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.bos.servicehelper.DataStore.save;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

class InitList4UpgradeTest {

    private DynamicObject monthly;

    private DynamicObject jan;

    private DynamicObject standard;

    @BeforeEach
    void saveBaseData() {
        DataStore.clear();
        // User id 7 reappears as the creator recorded on each new policy.
        RequestContext.get().setCurrUserId(7L);
        monthly = save("bd_period_type", "number", "M");
        // Both periods fall in 2024, so February ends on the 29th. No saved period covers any
        // later month.
        jan = save("bd_period", "begindate", date(1, 1), "enddate", date(1, 31), "periodtype", monthly);
        save("bd_period", "begindate", date(2, 1), "enddate", date(2, 29), "periodtype", monthly);
        // New policies must take the default std type, not this one.
        save("ar_policytype", "number", "other", "isdefault", false);
        standard = save("ar_policytype", "number", "std", "isdefault", true);
    }

    @Test
    void upgradeLinksRowsToExistingOrNewPolicies() {
        DynamicObject orgB = save("bos_org", "name", "B");
        DynamicObject orgC = save("bos_org", "name", "C");
        DynamicObject orgD = save("bos_org", "name", "D");
        // orgB already has a policy, and its finished init is dated 5 January with no period type.
        // orgC's finished init has no policy. orgD's init is unfinished but has a period bill.
        DynamicObject policyB = save("ar_policy", "org", orgB, "policytype", standard, "periodtype", monthly,
                "startperiod", jan, "baddebtpolicy", "direct");
        save("ar_init", "org", orgB, "isfinishinit", true, "startdate", date(1, 5));
        save("ar_init", "org", orgC, "isfinishinit", true, "startdate", date(2, 10), "periodtype", monthly);
        save("ar_init", "org", orgD, "isfinishinit", false, "startdate", date(1, 15), "periodtype", monthly);
        save("ar_finarbill", "org", orgD, "isperiod", true);

        // Three policies result: B's existing one plus new ones for C and D.
        ListView view = upgrade();
        assertEquals(Arrays.asList("数据升级成功。"), view.getSuccessNotifications());
        assertEquals(1, view.getRefreshCount());
        assertEquals(3, load("ar_policy", null).length);

        DynamicObject initB = init(orgB);
        // initB is linked to the existing policy and takes its bad debt policy "direct".
        assertEquals(policyB.getPkValue(), initB.getLong("policyid"));
        assertEquals("direct", initB.getString("baddebtpolicy"));
        // 5 January lies in jan, which becomes the current period, and the current date becomes
        // that period's begin date.
        assertEquals(jan.getPkValue(), initB.getDynamicObject("curperiod").getPkValue());
        assertEquals(date(1, 1), initB.getDate("currentdate"));

        DynamicObject initC = init(orgC);
        DynamicObject policyC = policy(orgC);
        assertEquals(policyC.getPkValue(), initC.getLong("policyid"));
        // 10 February lies in the February period, so the current date becomes 1 February.
        assertEquals(date(2, 1), initC.getDate("currentdate"));
        assertEquals(standard.getPkValue(), policyC.getDynamicObject("policytype").getPkValue());
        // A new policy gets the default type, status C and the current user as creator, and its
        // init gets the bad debt policy "allowance".
        assertEquals("C", policyC.getString("status"));
        assertEquals("7", policyC.getString("creator"));
        assertEquals("allowance", initC.getString("baddebtpolicy"));

        DynamicObject initD = init(orgD);
        DynamicObject policyD = policy(orgD);
        assertEquals(policyD.getPkValue(), initD.getLong("policyid"));
        // The unfinished row's 15 January gives the new policy's start period, but no current
        // period is set.
        assertEquals(jan.getPkValue(), policyD.getDynamicObject("startperiod").getPkValue());
        assertNull(initD.getDynamicObject("curperiod"));

        // Every row is linked after the first run, so the second run only shows a tip and does not
        // refresh.
        view = upgrade();
        assertEquals(Arrays.asList("没有需要升级的数据。"), view.getTipNotifications());
        assertEquals(0, view.getRefreshCount());
    }

    @Test
    void upgradeDeletesDuplicateOrphanAndUnfinishedRows() {
        DynamicObject orgA = save("bos_org", "name", "A");
        DynamicObject orgE = save("bos_org", "name", "E");
        DynamicObject orgF = save("bos_org", "name", "F");
        DynamicObject policyA = save("ar_policy", "org", orgA, "startperiod", jan);
        save("ar_policy", "org", orgE, "startperiod", jan);
        // This row is already linked to policyA and is the only ar_init row that survives.
        DynamicObject linked = save("ar_init", "org", orgA, "isfinishinit", true, "policyid", policyA.getPkValue());
        // An unlinked second row for orgA is a duplicate and gets deleted.
        save("ar_init", "org", orgA, "isfinishinit", true, "startdate", date(1, 5));
        // The org key 999999 matches no saved org, so this row is deleted as an orphan.
        save("ar_init", "org", 999999L, "isfinishinit", true, "startdate", date(1, 5));
        // This row is unfinished and its org has no bills, so it is deleted. Only policyA is
        // expected to remain, so orgE's policy goes too.
        save("ar_init", "org", orgE, "isfinishinit", false);
        // orgF's only finance bill has isperiod false, which does not keep its unfinished row.
        save("ar_init", "org", orgF, "isfinishinit", false, "startdate", date(1, 5));
        save("ar_finarbill", "org", orgF, "isperiod", false);

        upgrade();
        DynamicObject[] inits = load("ar_init", null);
        assertEquals(1, inits.length);
        assertEquals(linked.getPkValue(), inits[0].getPkValue());
        DynamicObject[] policies = load("ar_policy", null);
        assertEquals(1, policies.length);
        assertEquals(policyA.getPkValue(), policies[0].getPkValue());
    }

    @Test
    void upgradeKeepsOneOfUnlinkedDuplicatesAndLinksARowWithoutStartPeriod() {
        DynamicObject orgG = save("bos_org", "name", "G");
        DynamicObject orgH = save("bos_org", "name", "H");
        // Two identical unlinked rows for orgG; init and policy below each demand exactly one row,
        // so one row is kept and linked to a single new policy.
        save("ar_init", "org", orgG, "isfinishinit", true, "startdate", date(1, 5), "periodtype", monthly);
        save("ar_init", "org", orgG, "isfinishinit", true, "startdate", date(1, 5), "periodtype", monthly);
        // 1 June lies outside both saved periods.
        Date openDate = date(6, 1);
        save("ar_init", "org", orgH, "isfinishinit", true, "startdate", openDate, "currentdate", openDate,
                "periodtype", monthly);

        ListView view = upgrade();
        assertEquals(Arrays.asList("数据升级成功。"), view.getSuccessNotifications());
        assertEquals(policy(orgG).getPkValue(), init(orgG).getLong("policyid"));
        DynamicObject initH = init(orgH);
        assertEquals(policy(orgH).getPkValue(), initH.getLong("policyid"));
        // With no period covering June the row still gets a policy but no current period, and its
        // current date stays as stored.
        assertNull(initH.getDynamicObject("curperiod"));
        assertEquals(openDate, initH.getDate("currentdate"));
    }

    private static ListView upgrade() {
        // A fresh view on each call, so the notification lists and the refresh count cover only
        // this run.
        ListView view = new ListView("ar_init", new InitList4Upgrade());
        view.open();
        view.invokeOperation("upgrade");
        return view;
    }

    private static DynamicObject init(DynamicObject org) {
        // Fails unless exactly one row exists for the org.
        DynamicObject[] inits = load("ar_init", new QFilter("org", "=", org.getPkValue()));
        assertEquals(1, inits.length);
        return inits[0];
    }

    private static DynamicObject policy(DynamicObject org) {
        DynamicObject[] policies = load("ar_policy", new QFilter("org", "=", org.getPkValue()));
        assertEquals(1, policies.length);
        return policies[0];
    }

    private static DynamicObject[] load(String entity, QFilter filter) {
        // Only the id is selected, and a null filter loads every row.
        return BusinessDataServiceHelper.load(entity, "id", filter == null ? null : new QFilter[] { filter });
    }

    private static Date date(int month, int day) {
        // The month is 1-based here and converted to Calendar's 0-based month; the time is
        // midnight in the default zone.
        return new GregorianCalendar(2024, month - 1, day).getTime();
    }
}
