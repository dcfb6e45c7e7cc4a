/*
 * Keeps the production rules bill consistent while it is being edited. registerListener makes this
 * class the F7 listener for four lookup fields. beforeF7Select narrows the capacity definition
 * lookup by work center and production type, and narrows the s_group lookup to children of the
 * current row's e_group. afterBindData and propertyChanged both set required input on the
 * e_entryentity grid, e_group and e_ratio from productiontype. propertyChanged also checks ratio
 * totals in subentryentity and puts the old value back when a total is exceeded. beforeDoOperation
 * passes the creating org's id to each operation and, on save or submit, reorders r_entryentity by
 * descending priority.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductionRulesEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
 
	@Override
	 public void registerListener(EventObject e) {	
		super.registerListener(e);
	     // All four lookups share this instance as listener, so beforeF7Select has to branch on
	     // the property name; for workcenter and e_group it adds no filter.
	     BasedataEdit fieldEdit = this.getView().getControl("capacitydefinition");
	     fieldEdit.addBeforeF7SelectListener(this);   
	     
	     BasedataEdit fieldEditworkcenter = this.getView().getControl("workcenter");
	     fieldEditworkcenter.addBeforeF7SelectListener(this);
	     
	     BasedataEdit e_group = this.getView().getControl("e_group");
	     e_group.addBeforeF7SelectListener(this);
	     
	     BasedataEdit s_group = this.getView().getControl("s_group");
	     s_group.addBeforeF7SelectListener(this);
	     
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//获取生产类型，并设置受约束分组分录字段的“必录”属性
		String productionType = (String) this.getModel().getValue("productiontype");
		EntryGrid eEntryentity = this.getView().getControl("e_entryentity");
		BasedataEdit e_group = this.getView().getControl("e_group");
		FieldEdit eRatio = this.getView().getControl("e_ratio");
		// This is the same required-input rule as the productiontype branch of propertyChanged,
		// run after binding so a loaded bill of type A shows the grouped entry as mandatory at
		// once. Any other value, including null, clears the requirement.
		if("A".equals(productionType)) {
			eEntryentity.setMustInput("e_entryentity", true);
			e_group.setMustInput(true);
			eRatio.setMustInput(true);
		}else {
			eEntryentity.setMustInput("e_entryentity", false);
			e_group.setMustInput(false);
			eRatio.setMustInput(false);
		}
	}


	/**
	 * This runs before every operation, not only save. When createorg is set, its id is stored in
	 * the operation option as the variable createOrg so the operation side can read it.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		FormOperate operate = (FormOperate) evt.getSource();
		String operateKey = operate.getOperateKey();
		Object createorg = this.getModel().getValue("createorg");
		if(createorg!=null) {
			String id = ((DynamicObject)createorg).getString("id");
			operate.getOption().setVariableValue("createOrg", id);
		}
		if("save".equals(operateKey) || "submit".equals(operateKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("r_entryentity");
			//按照优先级从大到小排序
			col.sort(new Comparator<DynamicObject>() {
				public int compare(DynamicObject o1, DynamicObject o2) {
					// Negating compareTo turns the ascending BigDecimal order into a descending
					// one.
					return 0- o1.getBigDecimal("r_priority").compareTo(o2.getBigDecimal("r_priority"));
				}
			});
			// Without updateView the grid would still show the rows in their order from before the
			// sort.
			this.getView().updateView("r_entryentity");
		}
	}

		
	@Override
	public void propertyChanged(PropertyChangedArgs e) {	
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("productiontype".equals(name)) {
			//生产类型改变，清空产能定义
			this.getModel().setValue("capacitydefinition", null);
			// The old definition may not fit the new type, because beforeF7Select only offers
			// definitions whose capacitytype equals productiontype. The required-input toggle
			// below mirrors afterBindData.
			String productionType = (String) this.getModel().getValue("productiontype");
			EntryGrid eEntryentity = this.getView().getControl("e_entryentity");
			BasedataEdit e_group = this.getView().getControl("e_group");
			FieldEdit eRatio = this.getView().getControl("e_ratio");
			if("A".equals(productionType)) {
				eEntryentity.setMustInput("e_entryentity", true);
				e_group.setMustInput(true);
				eRatio.setMustInput(true);
			}else {
				eEntryentity.setMustInput("e_entryentity", false);
				e_group.setMustInput(false);
				eRatio.setMustInput(false);
			}
		} else if("workcenter".equals(name)) {
			// Capacity definitions are filtered by work center, so the old choice is cleared. The
			// field is then locked while the new work center is blank, which matches
			// beforeF7Select adding no filter when workcenter is null.
			this.getModel().setValue("capacitydefinition", null);
			//处理产能定义是否可编辑
			ChangeData[] changeSet = e.getChangeSet();
			if(StringUtils.isBlank(changeSet[0].getNewValue())) {
				this.getView().setEnable(Boolean.FALSE, new String[] {"capacitydefinition"});
			}else {
				this.getView().setEnable(Boolean.TRUE, new String[] {"capacitydefinition"});
			}
		} else if ("e_group".equals(name)){
			//删除受约束分组分录
			EntryGrid eEntryentity = this.getView().getControl("e_entryentity");
			// The selected e_entryentity row, or row 0 when nothing is selected, decides whose
			// subentries are cleared. A new group makes earlier s_group picks stale, since
			// beforeF7Select only offers children of e_group.
			int[] selectRows = eEntryentity.getSelectRows();
			int row =0;
			if(selectRows != null && selectRows.length >0) {
				row = selectRows[0];
			}
			DynamicObject e_entryentity = this.getModel().getEntryRowEntity("e_entryentity", row);
			DynamicObjectCollection s_entryentity = e_entryentity.getDynamicObjectCollection("subentryentity");
			s_entryentity.clear();
			this.getView().updateView("subentryentity");
		} else if("s_ratio".equals(name)) {
			// Only the first entry of the change set is checked.
			ChangeData[] changeSet = e.getChangeSet();
			ChangeData changeData = changeSet[0];
			Object oldValue = changeData.getOldValue();
			Object newValue = changeData.getNewValue();
			// A cleared ratio counts as 0 in the sums below.
			if(newValue == null) {
				newValue =0;
			}
			//获取分录行
			EntryGrid eEntryentity = this.getView().getControl("e_entryentity");
			int[] selectRows = eEntryentity.getSelectRows();
			int row =0;
			if(selectRows != null && selectRows.length >0) {
				row = selectRows[0];
			}
			//获取子分录行
			EntryGrid subentryentity = this.getView().getControl("subentryentity");
			int[] selectRows_sub = subentryentity.getSelectRows();
			int row_sub =0;
			if(selectRows_sub != null && selectRows_sub.length >0) {
				row_sub = selectRows_sub[0];
			}
			DynamicObject sub_entryentity = this.getModel().getEntryRowEntity("subentryentity", row_sub);
			DynamicObject e_entryentity = this.getModel().getEntryRowEntity("e_entryentity", row);
			DynamicObjectCollection s_entryentity = e_entryentity.getDynamicObjectCollection("subentryentity");
			//把除了当前行以外所有受约束物料的分配比例相加和当前分录比例一起
			int ratio_all_B=0;
			int ratio_all_A=0;
			for (DynamicObject dynamicObject : s_entryentity) {
				String s_constrainttype = dynamicObject.getString("s_constrainttype");
				int seq = dynamicObject.getInt("seq");
				int s_ratio = dynamicObject.getInt("s_ratio");
				// seq is 1-based and the grid index is 0-based, so seq == row_sub + 1 skips the
				// edited row. Its new value is added after the loop in place of its stored value.
				if (seq == row_sub+1) {
					continue;
				}
				if("B".equals(s_constrainttype)) {
					ratio_all_B = ratio_all_B +s_ratio;
				}else {
					ratio_all_A = ratio_all_A +s_ratio;
				}
			}
			int e_ratio = e_entryentity.getInt("e_ratio");
			//选择了B，判断B配比相加各是否在0到100之间
			String s_constrainttype = sub_entryentity.getString("s_constrainttype");
			// Type B rows share a cap of 100, and every other type is capped by the parent row's
			// e_ratio. Example: other A rows of 30 and 20, a new value of 40 and e_ratio 80 give
			// 90 > 80, so the tip is shown and s_ratio goes back to oldValue.
			if("B".equals(s_constrainttype)) {
				ratio_all_B = ratio_all_B+(int)newValue;
				if(ratio_all_B>100) {
					this.getView().showTipNotification(ResManager.loadKDString("同一集约分组的特殊分组下，约束类型 = 分组集时，所有特殊分组的分配比例之和范围为[0,100]","ProductionRulesEditPlugin_0","mmc-mps-formplugin",new Object[0]));
					sub_entryentity.set("s_ratio", oldValue);
				}
			}else {
				ratio_all_A = ratio_all_A+(int)newValue;
				if(ratio_all_A > e_ratio) {
					StringBuilder sb = new StringBuilder(ResManager.loadKDString("同一集约分组的特殊分组下，约束类型 = 全局时，所有特殊分组的分配比例之和范围为[0,","ProductionRulesEditPlugin_1","mmc-mps-formplugin",new Object[0]));
					sb.append(e_ratio).append("]");
					this.getView().showTipNotification(sb.toString());
					sub_entryentity.set("s_ratio", oldValue);
				}
			}
		}else if("e_ratio".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			ChangeData changeData = changeSet[0];
			Object oldValue = changeData.getOldValue();
			Object newValue = changeData.getNewValue();
			if(newValue == null) {
				newValue =0;
			}
			//获取分录行
			EntryGrid eEntryentity = this.getView().getControl("e_entryentity");
			int[] selectRows = eEntryentity.getSelectRows();
			int row =0;
			if(selectRows != null && selectRows.length >0) {
				row = selectRows[0];
			}
			DynamicObject e_entryentity = this.getModel().getEntryRowEntity("e_entryentity", row);
			DynamicObjectCollection s_entryentity = e_entryentity.getDynamicObjectCollection("subentryentity");
			//把所约束类型只选择全局的，判断是否小于比例之和
			int ratio_all_A=0;
			for (DynamicObject dynamicObject : s_entryentity) {
				String s_constrainttype = dynamicObject.getString("s_constrainttype");
				int s_ratio = dynamicObject.getInt("s_ratio");
				if("A".equals(s_constrainttype)) {
					ratio_all_A = ratio_all_A+s_ratio;
				}
			}
			// Example: A rows of 30 and 50 sum to 80. Lowering e_ratio to 70 fails this check, so
			// e_ratio is set back to oldValue. The upper bound in the tip is built from oldValue.
			if(ratio_all_A > (int)newValue ) {
				StringBuilder sb = new StringBuilder(ResManager.loadKDString("同一集约分组的特殊分组下，约束类型 = 全局时，所有特殊分组的分配比例之和范围为[0,","ProductionRulesEditPlugin_1","mmc-mps-formplugin",new Object[0]));
				sb.append(oldValue).append("]");
				this.getView().showTipNotification(sb.toString());
				e_entryentity.set("e_ratio",oldValue);
			}
		}else if("s_constrainttype".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			ChangeData changeData = changeSet[0];
			Object oldValue = changeData.getOldValue();
			Object newValue = changeData.getNewValue();
			//获取分录行
			EntryGrid eEntryentity = this.getView().getControl("e_entryentity");
			int[] selectRows = eEntryentity.getSelectRows();
			int row =0;
			if(selectRows != null && selectRows.length >0) {
				row = selectRows[0];
			}
			//获取子分录行
			EntryGrid subentryentity = this.getView().getControl("subentryentity");
			int[] selectRows_sub = subentryentity.getSelectRows();
			int row_sub =0;
			if(selectRows_sub != null && selectRows_sub.length >0) {
				row_sub = selectRows_sub[0];
			}
			DynamicObject sub_entryentity = this.getModel().getEntryRowEntity("subentryentity", row_sub);
			DynamicObject e_entryentity = this.getModel().getEntryRowEntity("e_entryentity", row);
			DynamicObjectCollection s_entryentity = e_entryentity.getDynamicObjectCollection("subentryentity");
			//累加受约束分组的分配比例，遇到约束类型不一致的行时提示并还原
			int ratio_all_B=0;
			int ratio_all_A=0;
			for (DynamicObject dynamicObject : s_entryentity) {
				// Subtracting 1 from the 1-based seq lines it up with the 0-based index of the
				// selected subentry.
				int seq = dynamicObject.getInt("seq")-1 ;
				String s_constrainttype = dynamicObject.getString("s_constrainttype");
				
				// The edited row, a cleared new type and rows with no type are exempt. Any other
				// row whose type differs from the new value shows the tip, restores the old type
				// and ends the loop.
				if(! (seq == row_sub || newValue == null || s_constrainttype == null || s_constrainttype.equals(newValue.toString()))) {
					this.getView().showTipNotification(ResManager.loadKDString("同一个分组下的特殊分组，所有行的约束类型必须一致。","ProductionRulesEditPlugin_4","mmc-mps-formplugin",new Object[0]));
					if(sub_entryentity != null) {
						sub_entryentity.set("s_constrainttype",oldValue);
					}
					break;
				}
				
				// Unlike the s_ratio branch, the edited row is included in these sums with its
				// stored ratio.
				int s_ratio = dynamicObject.getInt("s_ratio");
				if("B".equals(s_constrainttype)) {
					ratio_all_B = ratio_all_B +s_ratio;
				}else {
					ratio_all_A = ratio_all_A +s_ratio;
				}
			}
			int e_ratio = e_entryentity.getInt("e_ratio");
			//选择了B，判断B配比相加各是否在0到100之间
			String s_constrainttype = null;
			if(sub_entryentity !=null) {
				s_constrainttype = sub_entryentity.getString("s_constrainttype");
			}
			// The edited row's current type picks the cap, 100 for B and e_ratio otherwise. When
			// the cap is exceeded, the type is set back to oldValue.
			if("B".equals(s_constrainttype)) {
				if(ratio_all_B>100) {
					this.getView().showTipNotification(ResManager.loadKDString("同一集约分组的特殊分组下，约束类型 = 分组集时，所有特殊分组的分配比例之和范围为[0,100]","ProductionRulesEditPlugin_0","mmc-mps-formplugin",new Object[0]));
					sub_entryentity.set("s_constrainttype", oldValue);
				}
			}else {
				if(ratio_all_A > e_ratio) {
					StringBuilder sb = new StringBuilder(ResManager.loadKDString("同一集约分组的特殊分组下，约束类型 = 全局时，所有特殊分组的分配比例之和范围为[0,","ProductionRulesEditPlugin_1","mmc-mps-formplugin",new Object[0]));
					sb.append(e_ratio).append("]");
					this.getView().showTipNotification(sb.toString());
					sub_entryentity.set("s_constrainttype", oldValue);
				}
			}
		}
    }
	
	
	
	
	/**
	 * F7加过滤:
	 * 1. 选择产能定义时，按工作中心和生产类型（A或B）过滤出对应能力类型的产能定义
	 * 2. 选择受约束分组时，获取当前分录行的分组，过滤出其子分组。
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		if (StringUtils.equals(fieldKey, "capacitydefinition")) {
			// 生产类型 
			String productiontype = (String)this.getModel().getValue("productiontype");
			DynamicObject workcenter = (DynamicObject) this.getModel().getValue("workcenter");
			// With no work center, no filter is added and the lookup is unrestricted.
			// propertyChanged disables this field when workcenter is cleared.
			if (workcenter == null) {
				return;
			}
			// 工作中心
			QFilter qFilterWorkcenter = new QFilter("workcenter", "in", workcenter.getPkValue());
			// Definitions of the matching capacitytype for this work center are queried first.
			// Their ids are then added to the list as an id-in filter. A production type other
			// than A or B adds no filter.
			if ("B".equals(productiontype)) {
				qFilterWorkcenter.and("capacitytype", "=", "B");
				DynamicObjectCollection capacityDefs = QueryServiceHelper.query("mps_capacitydef", "id",
						new QFilter[] { qFilterWorkcenter });
				Set<Long> ids = new HashSet<>();
				for (DynamicObject dynamicObject : capacityDefs) {
					ids.add(dynamicObject.getLong("id"));
				}				
				QFilter qFilter = new QFilter("id", "in", ids);
				ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			} 
			if ("A".equals(productiontype)) {
				qFilterWorkcenter.and("capacitytype", "=", "A");
				DynamicObjectCollection capacityDefs = QueryServiceHelper.query("mps_capacitydef", "id",
						new QFilter[] { qFilterWorkcenter });
				Set<Long> ids = new HashSet<>();
				for (DynamicObject dynamicObject : capacityDefs) {
					ids.add(dynamicObject.getLong("id"));
				}				
				QFilter qFilter = new QFilter("id", "in", ids);
				ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			} 
		} else if(StringUtils.equals(fieldKey, "s_group")) {//受约束分组，过滤出当前分录行分组的子分组
			// This uses the model's current e_entryentity row, while propertyChanged reads the
			// grid selection.
			int e_entry_index = this.getModel().getEntryCurrentRowIndex("e_entryentity");
			DynamicObject e_group =  (DynamicObject) this.getModel().getValue("e_group",e_entry_index);
			if(e_group != null) {
				Long e_group_id = (Long) e_group.getPkValue();
				// Filtering on parent limits the list to direct children of the row's group.
				QFilter qFilter = new QFilter("parent", "in", e_group_id);
				ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		  DynamicObjectCollection e_entryentity = this.getModel().getEntryEntity("e_entryentity");
		  // The four subentry toolbar buttons turn on once e_entryentity has a row. afterDeleteRow
		  // turns them off again when it becomes empty, so they stay off while there is no parent
		  // row.
		  if(e_entryentity.size()>0) {
			  this.getView().setEnable(Boolean.valueOf(true), new String[] {"s_deleteentry","s_newentry","s_moveentryup","s_moveentrydown"});
		  }
	}
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		  DynamicObjectCollection e_entryentity = this.getModel().getEntryEntity("e_entryentity");
		  if(e_entryentity==null ||e_entryentity.size()==0) {
			  this.getView().setEnable(Boolean.valueOf(false), new String[] {"s_deleteentry","s_newentry","s_moveentryup","s_moveentrydown"});
		  }
	}

}
