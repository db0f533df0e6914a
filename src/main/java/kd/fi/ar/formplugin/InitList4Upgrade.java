/*
 * Runs a one-off upgrade of receivable opening records (ar_init) when the list's "upgrade"
 * operation finishes. It first deletes duplicate rows per org, then deletes rows whose org no
 * longer exists, and only then links each remaining unlinked row to an ar_policy. The policy is
 * either an existing one for the org or a new one built from the row. The fields policyEntityType
 * and userID are filled inside doUpgrade before buildPolicy reads them, so buildPolicy depends on
 * that order.
 * Deletions are run before saves, and the list view is refreshed at the end.
 */
package kd.fi.ar.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.util.DbInvoker;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.EmptyUtils;

public class InitList4Upgrade extends AbstractListPlugin {
	
	/**
	 * Fields loaded for ar_init rows; policyid, isfinishinit, startdate and org are all read by
	 * the steps below.
	 */
	private static String selector = "id, org, policytype, standardcurrency, exratetable, periodtype, startperiod, "
			+ "curperiod, startdate, currentdate, baddebtpolicy, isfinishinit, policyid";
	/**
	 * Set to the ar_policy type in doUpgrade; buildPolicy creates new DynamicObjects from it, so
	 * it must be set first.
	 */
	private MainEntityType policyEntityType = null;
	
	private String userID = null;
	/**
	 * Taken when the plugin instance is created and used as both the create and modify time of
	 * every policy built in a run.
	 */
	private Date currentDate = new Date();
	
	/**
	 * Fields loaded for ar_policy rows; setInit reads policytype, periodtype, startperiod and
	 * baddebtpolicy from them.
	 */
	private static String policySelector = "id, policytype, periodtype, startperiod, currentperiod, baddebtpolicy";
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        if ("upgrade".equals(key)) {
        	this.upgrade();
        }
	}

	/**
	 * Cleanup runs first so doUpgrade does not build policies for duplicate rows or for orgs that
	 * no longer exist.
	 */
	private void upgrade() {
		// 删除重复机构的期初
		delDupData();
		// 删除已经不存在的组织财务期初
		delNotExistOrg();
		// 执行期初参数升级，新建相应组织的策略
		doUpgrade();
	}

	/**
	 * 删除组织重复的期初
	 */
	private void delDupData() {
		// Raw SQL that returns each org id appearing in more than one opening row.
		String sql = "select FOrgID from t_ar_init group by FOrgID having count(*) > 1;";
		List<Long> idList = new ArrayList<>();
		try(DataSet ds = DbInvoker.queryDataSet(InitList4Upgrade.class.getName(), DBRouteConst.AR, sql)){
			Iterator<Row> it = ds.iterator();
			Row data;
			if (it != null) {
				while (it.hasNext()) {
					data = it.next();
					idList.add(data.getLong("FOrgID"));
				}
			}
		}
		if (!idList.isEmpty()) {
			QFilter qFilter = new QFilter("org", "in", idList);
			DynamicObject[] inits = BusinessDataServiceHelper.load("ar_init", selector, new QFilter[] { qFilter }, "org");
			List<Object> pks = new ArrayList<>();
			Set<Object> keptOrgs = new HashSet<>();
			for (DynamicObject init : inits) {
				if (EmptyUtils.isNotEmpty(init.getLong("policyid"))) {
					keptOrgs.add(init.get("org.id"));
				}
			}
			for (DynamicObject init : inits) {
				// Within duplicated orgs, only rows EmptyUtils reports as having no policyid are
				// deleted. Linked rows are kept, and an org whose rows are all unlinked keeps its
				// first row.
				if (EmptyUtils.isEmpty(init.getLong("policyid")) && !keptOrgs.add(init.get("org.id"))) {
					pks.add(init.getPkValue());
				}
			}
			if (!pks.isEmpty()) {
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ar_init"), pks.toArray());
			}
		}
	}

	/**
	 * 删除系统已经不存在的组织的财务期初
	 */
	private void delNotExistOrg() {
		
		// Loads every org id without a filter, to find opening rows whose org is not among them.
		DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id",  null);
		List<Object> orgPks = new ArrayList<>(orgs.length);
		for (DynamicObject org : orgs) {
			orgPks.add(org.getPkValue());
		}
		
		QFilter qFilter = new QFilter("org", "not in", orgPks);
		DynamicObject[] inits = BusinessDataServiceHelper.load("ar_init", "id", new QFilter[] { qFilter });
		if (!ObjectUtils.isEmpty(inits)) {
			List<Object> pks = new ArrayList<>(inits.length);
			for (DynamicObject init : inits) {
				pks.add(init.getPkValue());
			}
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ar_init"), pks.toArray());
		}
	}

	private void doUpgrade() {
		// 1.查询是否存在需要升级的数据
		QFilter filter = QFilter.isNull("policyid");
		filter.or(new QFilter("policyid", "=", 0));
		DynamicObject[] inits = BusinessDataServiceHelper.load("ar_init", selector, new QFilter[] { filter }, "isfinishinit");
		// Returns with only a tip and no refresh when there is nothing to upgrade.
		if (inits.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("没有需要升级的数据。", "InitList4Upgrade_1", "fi-ar-formplugin", new Object[0]));
			return;
		}
		// 2.查询是否存在组织相同且有业务数据的策略
		policyEntityType = EntityMetadataCache.getDataEntityType("ar_policy");
		// The current user id, stored as a string, becomes creator and modifier of new policies.
		userID = String.valueOf(RequestContext.get().getCurrUserId());
		List<Object> delPks = new ArrayList<>();
		List<Object> delOrgPks = new ArrayList<>();
		List<DynamicObject> policyList = new ArrayList<>();
		List<DynamicObject> updateInits = new ArrayList<>();
		for (DynamicObject init : inits) {
			// 查询是否存在业务数据
			long orgPk = (Long) init.getDynamicObject("org").getPkValue();
			QFilter qFilter = new QFilter("org", "=", orgPk);
			// An unfinished row survives only if it has a start date and the org has ar_finarbill
			// rows with isperiod true. Otherwise the row is queued for deletion, together with all
			// ar_policy rows of its org.
			if (!init.getBoolean("isfinishinit")) {
				if (ObjectUtils.isEmpty(init.getDate("startdate"))) {
					delPks.add(init.getPkValue());
					delOrgPks.add(orgPk);
				} else {
					QFilter pFilter = new QFilter("isperiod", "=", Boolean.TRUE);
					if (QueryServiceHelper.exists("ar_finarbill", new QFilter[] { qFilter, pFilter })) {
						DynamicObject policy = getPolicy(orgPk);
						if (ObjectUtils.isEmpty(policy)) {
							policyList.add(buildPolicy(init));
						} else {
							updateInits.add(setInit(init, policy));
						}
					} else {
						delPks.add(init.getPkValue());
						delOrgPks.add(orgPk);
					}
				}
				// Skips the branch for finished rows, which applies only to rows whose
				// initialisation is finished.
				continue;
			}
			
			// Finished rows are always kept: they are linked to the org's existing policy, or a
			// new policy is built for them.
			DynamicObject policy = getPolicy(orgPk);
			if (ObjectUtils.isEmpty(policy)) {
				policyList.add(buildPolicy(init));
			} else {
				updateInits.add(setInit(init, policy));
			}
		}
		if (!delPks.isEmpty()) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ar_init"), delPks.toArray());
		}
		if (!delOrgPks.isEmpty()) {
			// Deletes policies by org rather than by id, so every policy of an org whose opening
			// row was dropped is removed.
			DeleteServiceHelper.delete("ar_policy", new QFilter[] { new QFilter("org", "in", delOrgPks) });
		}
		List<DynamicObject> initList = new ArrayList<>();
		if (!policyList.isEmpty()) {
			// Saved policies are matched back to opening rows by org pk; each row whose org
			// received a new policy is linked to it through setInit.
			Object[] objs = SaveServiceHelper.save(policyEntityType, policyList.toArray());
			for (DynamicObject init : inits) {
				Object orgPk = init.getDynamicObject("org").getPkValue();
				for (Object obj : objs) {
					DynamicObject policy = (DynamicObject) obj;
					Object policyOrgPk = policy.getDynamicObject("org").getPkValue();
					if (orgPk.equals(policyOrgPk)) {
						setInit(init, policy);
						initList.add(init);
					}
				}
			}
		}
		if (!updateInits.isEmpty()) {
			initList.addAll(updateInits);
		}
		if (!initList.isEmpty()) {
			// New links and links to existing policies are saved in a single call.
			SaveServiceHelper.save(initList.toArray(new DynamicObject[0]));
		}
		getView()
				.showSuccessNotification(ResManager.loadKDString("数据升级成功。", "InitList4Upgrade_0", "fi-ar-formplugin", new Object[0]));

		((IListView)this.getView()).refresh();
	}

	/**
	 * Copies policy type, period type, start period, bad debt policy and the policy pk into the
	 * row, changing and returning the same object. For a finished row it also sets the current
	 * period to the start period, and sets currentdate to that period's begin date from the cached
	 * bd_period.
	 */
	private DynamicObject setInit(DynamicObject init, DynamicObject policy) {
		init.set("policytype", policy.get("policytype"));
		init.set("periodtype", policy.getDynamicObject("periodtype"));
		
		DynamicObject period = policy.getDynamicObject("startperiod");
		init.set("startperiod", period);
		if (init.getBoolean("isfinishinit")) {
			init.set("curperiod", period);
			// a policy without a start period leaves the current date as it is
			if (period != null) {
				period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), "bd_period");
				init.set("currentdate", period.getDate("begindate"));
			}
		}
		init.set("baddebtpolicy", policy.getString("baddebtpolicy"));
		init.set("policyid", policy.getPkValue());
		return init;
	}

	/**
	 * 查询组织是否存在策略
	 * 
	 * @param orgPk 组织ID
	 */
	private DynamicObject getPolicy(long orgPk) {
		DynamicObject policy = null;
		QFilter qFilter = new QFilter("org", "=", orgPk);
		DynamicObject[] policys = BusinessDataServiceHelper.load("ar_policy", policySelector,
				new QFilter[] { qFilter }, "policytype.type");
		if (!ObjectUtils.isEmpty(policys)) {
			policy = policys[0];
		}
		return policy;
	}

	/**
	 * 创建策略对象
	 * 
	 * @param init 期初
	 */
	private DynamicObject buildPolicy(DynamicObject init) {
		// Builds an unsaved, audited policy owned by the row's org, which is used as org, use org
		// and create org. The period type falls back from the row's own value, to cached
		// bd_period_type id 1, to the first period type loaded. A start period is set only when
		// some period type was found.
		DynamicObject policy = new DynamicObject(policyEntityType);
		DynamicObject org = init.getDynamicObject("org");
		policy.set("useorg", org);
		policy.set("org", org);
		policy.set("createorg", org);
		policy.set("creator", userID);
		policy.set("modifier", userID);
		policy.set("enable", 1);
		policy.set("createtime", currentDate);
		policy.set("modifytime", currentDate);
		policy.set("currency", init.get("standardcurrency"));
		policy.set("exratetable", init.get("exratetable"));
		DynamicObject periodtype = init.getDynamicObject("periodtype");
		if (periodtype == null) {
			periodtype = BusinessDataServiceHelper.loadSingleFromCache(1L,
					"bd_period_type");
			if (periodtype == null) {
				DynamicObject[] periodtypes = BusinessDataServiceHelper.load("bd_period_type", "id, number",
						null);
				if (!ObjectUtils.isEmpty(periodtypes)) {
					periodtype = periodtypes[0];
				}
			}
		}
		policy.set("periodtype", periodtype);
		
		if (periodtype != null) {
			policy.set("startperiod", getPeriodByDate(periodtype.getLong("id"), init.getDate("startdate")));
		}
		// Every new policy gets "allowance" as its bad debt policy, whatever the row held.
		policy.set("baddebtpolicy", "allowance");
		// Sorting by isdefault descending puts the default policy type first, and that type is
		// taken.
		DynamicObject[] policytypes = BusinessDataServiceHelper.load("ar_policytype", "id, number",
				null, "isdefault desc");
		policy.set("policytype", policytypes[0]);
		policy.set("status", BillStatusEnum.AUDIT.getValue());
		
		return policy;
	}

	/**
	 * Finds the cached period of the given type whose begin and end dates enclose the date. Both
	 * bounds are inclusive, so a date equal to a period's begin date matches that period.
	 */
	private DynamicObject getPeriodByDate(long periodTypeId, Date date) {
		QFilter[] filters = { new QFilter("begindate", "<=", date),
				new QFilter("enddate", ">=", date),
				new QFilter("periodtype", "=", periodTypeId)};

		return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
	}

}
