/*
 * Handles the "setdefault" operation on the production plan scheme list so that each creating
 * organization keeps one audited default scheme. beforeDoOperation accepts exactly one selected
 * row that is audited (status "C"), not disabled and not already default, and then loads the
 * organization's audited default schemes. If there are none, it marks the row default at once. If
 * the existing default is disabled, it swaps the flags directly. If the existing default is
 * enabled, it writes both ids to the page cache and asks for confirmation. confirmCallBack then
 * reads those two cache keys to do the swap, so it depends on beforeDoOperation running first.
 */
package kd.mmc.mps.formplugin.proplan;

import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProPlansSchDefListPlugin extends AbstractListPlugin {

	/**
	 * Compared with FormOperate.getOperateKey(); any other operation passes through untouched.
	 */
	private static final String SET_DEFAULT = "setdefault";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String CREATEORG = "createorg";
	private static final String ISDEFAULTSCHE = "isdefaultsche";
	private static final String ENABLE = "enable";
	private static final String STATUS = "status";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// 获得操作的事件源
		FormOperate op = (FormOperate) e.getSource();
		// 获取操作数据标识,判断对应的界面操作再执行相关操作
		String key = op.getOperateKey();
		if (SET_DEFAULT.equals(key)) {
			IListView listView = (IListView) this.getView();
			ListSelectedRowCollection selectedRows = listView.getSelectedRows();
			// The more-than-one check runs before the empty check, so after both only a single-row
			// selection reaches get(0).
			if (selectedRows.size() > 1) {
				listView.showTipNotification(ResManager.loadKDString("设置默认方案，不允许选择数据大于1条。",
						"ProPlansSchDefListPlugin_0", "mmc-mps-formplugin"));
				e.setCancel(true);
				return;
			}
			if (selectedRows.isEmpty()) {
				listView.showTipNotification(ResManager.loadKDString("设置默认方案，必须选择已审核、可用、默认方案=否的数据。",
						"ProPlansSchDefListPlugin_1", "mmc-mps-formplugin"));
				e.setCancel(true);
				return;
			}
			ListSelectedRow row = selectedRows.get(0);
			// 获取当前选中行的主键（单据id）
			Long proPlanID = (Long) row.getPrimaryKeyValue();
			// 根据id获取当前单据的内容(需要设置默认方案的)
			DynamicObject proPlanOldDo = BusinessDataServiceHelper.loadSingleFromCache(proPlanID,
					"mps_proplanschdef", "idmasterid,number, name,createorg,status,enable,isdefaultsche");
			Long useOrgId = proPlanOldDo.getDynamicObject(CREATEORG).getLong("id");
			String status = proPlanOldDo.getString(STATUS);
			String enable = proPlanOldDo.getString(ENABLE);
			String isdefaultsche = proPlanOldDo.getString(ISDEFAULTSCHE);
			// 判断，必须已审核、可用的方案，同时设置默认方案=否才可以设置为默认值
			if (!"C".equals(status) || "0".equals(enable) || "true".equals(isdefaultsche)) {
				listView.showTipNotification(ResManager.loadKDString("设置默认方案，必须选择已审核、可用、默认方案=否的数据。",
						"ProPlansSchDefListPlugin_1", "mmc-mps-formplugin"));
				e.setCancel(true);
				return;
			}
			// 根据使用组织，查询下面的方案
			QFilter filter = new QFilter(CREATEORG, QCP.in, useOrgId);
			// 设置默认方案=是
			filter.and(new QFilter(ISDEFAULTSCHE, QCP.equals, "1"));
			// 状态=已审核
			filter.and(new QFilter(STATUS, QCP.equals, "C"));
			// Only schemes already flagged default are returned, so the selected row, which passed
			// the not-default check, is never in this map.
			Map<Object, DynamicObject> proplanschdefs = BusinessDataServiceHelper.loadFromCache(
					"mps_proplanschdef",
					"masterid,number, name,createorg,status,enable,isdefaultsche", new QFilter[] { filter });
			// No audited default exists for the organization yet, so no confirmation is needed.
			if (proplanschdefs.size() <= 0) {
				// 设置默认方案=是
				proPlanOldDo.set(ISDEFAULTSCHE, "1");
				// 保存
				SaveServiceHelper.update(proPlanOldDo);
				// 界面刷新
				this.getView().invokeOperation("refresh");
			} else {
				DynamicObject proplanschdef = new DynamicObject();
				for (Entry<Object, DynamicObject> entry : proplanschdefs.entrySet()) {
					proplanschdef = entry.getValue();
					String enableOld = proplanschdef.getString(ENABLE);
					String nameOld = proplanschdef.getString(NAME);
					// Before an enabled default is replaced, the user must confirm. Cancelling the
					// operation leaves the real update to confirmCallBack, and continue skips the
					// direct swap below.
					if ("1".equals(enableOld)) {

						// 将两条数据的id设置到缓存
						this.getPageCache().put("OldProPlan", String.valueOf(proplanschdef.getPkValue()));
						this.getPageCache().put("NewProPlan", String.valueOf(proPlanID));

						String msg = String.format(
								ResManager.loadKDString("当前组织已经设置%s为默认方案，是否需要设置新的默认方案？",
										"ProPlansSchDefListPlugin_2", "mmc-mps-formplugin"),
								nameOld);
						ConfirmCallBackListener ccbl = new ConfirmCallBackListener("setDefaultPlan", this);
						listView.showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, ccbl);
						// 取消当前操作，等待确认结果
						e.setCancel(true);
						continue;
					}
					// 直接将选中的改为设置默认排程=是
					proPlanOldDo.set(ISDEFAULTSCHE, "1");
					// 保存
					SaveServiceHelper.update(proPlanOldDo);
					// 将原默认方案改为默认排程=否
					proplanschdef.set(ISDEFAULTSCHE, "0");
					// 保存
					SaveServiceHelper.update(proplanschdef);
					// 界面刷新
					this.getView().invokeOperation("refresh");
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only the "setDefaultPlan" confirmation with a Yes answer changes data; any other
		// callback id or a No answer leaves both schemes as they are.
		super.confirmCallBack(e);
		String confinmKey = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		switch (confinmKey) {
		case "setDefaultPlan":
			if (MessageBoxResult.Yes.equals(result)) {

				// 获取原默认方案信息
				Long oldProPlan = Long.valueOf(getPageCache().get("OldProPlan"));
				// 设置默认方案=否
				DynamicObject proPlanOldDo = BusinessDataServiceHelper.loadSingleFromCache(oldProPlan,
						"mps_proplanschdef", "idmasterid,number, name,createorg,enable,isdefaultsche");
				// The old default is cleared before the new one is set. A scheme that can no
				// longer be loaded is skipped instead of failing the whole swap.
				if (proPlanOldDo != null) {
					// 设置默认方案=否
					proPlanOldDo.set(ISDEFAULTSCHE, "0");
					// 保存
					SaveServiceHelper.update(proPlanOldDo);
				}

				// 获取当前选中的方案信息
				Long newProPlan = Long.valueOf(getPageCache().get("NewProPlan"));
				// 设置默认方案=是
				DynamicObject proPlanNewDo = BusinessDataServiceHelper.loadSingleFromCache(newProPlan,
						"mps_proplanschdef", "idmasterid,number, name,createorg,enable,isdefaultsche");
				if (proPlanNewDo != null) {
					// 设置默认方案=是
					proPlanNewDo.set(ISDEFAULTSCHE, "1");
					// 保存
					SaveServiceHelper.update(proPlanNewDo);
				}
				this.getView().invokeOperation("refresh");
			}
			break;
		default:
			break;
		}
	}
}
