/*
 * Drives the resource-group bill, where each row of entryentity pairs a feature definition
 * (featureid) with one of its values. Clicking entryvalue loads the selected row's feature values
 * from pdm_featuredefinition and opens the mpdm_featurevalselector list as a modal form.
 * closedCallBack writes the picked value back to that row unless another row already holds the
 * same feature and value pair. Changing featureid clears the row's value fields, and the featureid
 * picker hides definitions already used on any row. The type field decides which of material or
 * series is shown and required, both after binding and on every change.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 粗能力分组规则插件
*   表单插件>资源分组
 *
 */
public class IntensiveGroupEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // entryvalue is checked for null before use, while featureid is used directly and so must
        // exist on the form.
        TextEdit entryvalue = this.getView().getControl("entryvalue");
        if (entryvalue != null) {
            entryvalue.addClickListener(this);
        }
        BasedataEdit featureid = this.getView().getControl("featureid");
        featureid.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applying visibility after binding makes a loaded bill show material or series according
        // to its stored type.
        setMustInputAndVisible();
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control)e.getSource();
        String Fieldkey = control.getKey();
        if ("entryvalue".equals(Fieldkey)) {// 特征值
            // 弹出资源分组特征值选择组件
            setShowAux();
        }
    }

    private void setShowAux() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no row selected nothing happens; with several selected, only the first selected row
        // is used.
        if (selectRows.length > 0) {
            int row = selectRows[0];

            // Without a feature definition there are no values to list, so the user is asked to
            // enter it first.
            if (this.getModel().getValue("featureid", row) == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入特征值定义。", "IntensiveGroupEditPlugin_0", "mmc-mps-formplugin"));
                return;
            }

            // 设置特征值列表展示的数据
            DynamicObject featureid = (DynamicObject)this.getModel().getValue("featureid", row);
            // Only the tree entry's id, value code and value name are loaded; the entry id is
            // passed on as entryid so the callback can store it as entryvalueid.
            DynamicObject featureDefinition =
                BusinessDataServiceHelper.loadSingle(featureid.getPkValue(), "pdm_featuredefinition",
                    "treeentryentity.id,treeentryentity.featurevalueid,treeentryentity.entryvalue,treeentryentity.entryvaluename");
            List<Map<String, Object>> list = new ArrayList();
            featureDefinition.getDynamicObjectCollection("treeentryentity").forEach(entry -> {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("entryvalue", entry.get("entryvalue"));
                map.put("entryvaluename", entry.get("entryvaluename"));
                map.put("entryid", entry.getPkValue());
                list.add(map);
            });
            // 打开特征值选择列表
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("list", list);
            params.put("formId", "mpdm_featurevalselector");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The "itemselector" action id ties the selector's return data to the matching branch
            // in closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "itemselector"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Map<String, Object> callBackDataMap = (Map<String, Object>)evt.getReturnData();
        // A null return or an empty-string datas counts as no selection, so nothing is written.
        if ((callBackDataMap == null) || ("".equals(callBackDataMap.get("datas")))) {
            return;
        }
        if (StringUtils.equals(actionId, "itemselector")) {
            List<Map<String, Object>> numbers = (List<Map<String, Object>>)callBackDataMap.get("datas");
            // Only the first returned entry is used, and the target row is again the first
            // selected grid row, so the selection must still point at the row that opened the
            // selector.
            Map<String, Object> map = numbers.get(0);
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            int row = selectRows[0];
            // On a duplicate, judgeIsSame has already shown the tip and the row keeps its previous
            // value.
            if (!judgeIsSame(map, row)) {
                this.getModel().setValue("entryvalue", map.get("entryvalue"), row);
                this.getModel().setValue("entryvaluename", map.get("entryvaluename"), row);
                this.getModel().setValue("entryvalueid", map.get("entryid"), row);
            }
        }

    }

    /**
     * 判断是否和其他行特征定义编码+特征值编码相同
     */
    private Boolean judgeIsSame(Map<String, Object> map, int row) {
        // 拿到当前行的 featureid 和 entryvalueid，集合起来判断后面的行是否相同
        DynamicObject entryentity_row = this.getModel().getEntryRowEntity("entryentity", row);
        // The current row's key uses its own featureid but the candidate's entryid from the
        // selector, not the value the row currently stores.
        String mapKey = getMapKey(entryentity_row, map);
        // 判断是否有相同的 featureid、entryvalueid，如果有，ok

        // 其他行，取 featureid和 entryvalueid 的值，或者判断相同的元素，
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            // seq is one-based, so seq - 1 equals the zero-based row index; for example, row index
            // 2 has seq 3 and is skipped as the current row.
            int seq = dynamicObject.getInt("seq");
            if (row == seq - 1) {
                continue;
            }
            // Rows without a feature definition give an empty key, which never matches the current
            // row's key because setShowAux only proceeds when that row has a feature.
            String mapKey_otherrow = getMapKey(dynamicObject, null);
            // Example: if the row with seq 4 has feature id 100 and entryvalueid 55, and the
            // candidate is feature 100 with entryid 55, both keys are "100,55" and the tip names
            // row 4.
            if (mapKey.equals(mapKey_otherrow)) {
                this.getView().showTipNotification(String.format(ResManager
                    .loadKDString("当前行与第%s行特征定义编码+特征值编码相同，请重新选择。", "IntensiveGroupEditPlugin_1", "mmc-mps-formplugin"),
                    seq));
                return true;

            }
        }

        return false;
    }

    private String getMapKey(DynamicObject entryentity, Map<String, Object> map) {
        DynamicObject feature = entryentity.getDynamicObject("featureid");
        String mapKey = "";
        if (entryentity != null && feature != null) {
            String featureid = feature.getString("id");
            Object entryvalue = null;
            if (map != null) {
                entryvalue = map.get("entryid");
            } else {
                entryvalue = entryentity.get("entryvalueid");
            }
            // The key joins the feature id and the value id with a comma, so two rows match only
            // when both parts are equal.
            mapKey = featureid + "," + entryvalue;
        }
        return mapKey;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The row index comes from the first change record and is used by every branch below.
        int rowIndex = changeSet[0].getRowIndex();
        if ("entryvalue".equals(propertyName)) {// 特征值
            // Clearing entryvalue also clears its name and id, so they don't keep values from the
            // old selection.
            if (StringUtils.isBlank(changeSet[0].getNewValue())) {
                this.getModel().setValue("entryvaluename", "", rowIndex);
                this.getModel().setValue("entryvalueid", "", rowIndex);
            }

        } else if ("featureid".equals(propertyName)) {// 特征属性
            // A new feature definition invalidates the chosen value, so all three value fields on
            // that row are reset.
            this.getModel().setValue("entryvalue", "", rowIndex);
            this.getModel().setValue("entryvaluename", "", rowIndex);
            this.getModel().setValue("entryvalueid", "", rowIndex);
        } else if ("type".equals(propertyName)) {
            setMustInputAndVisible();
        }
    }

    /**
     * 根据类型设置两个字段必录属性
     */
    private void setMustInputAndVisible() {
        String type = (String)this.getModel().getValue("type");
        // Type "1" shows series and makes it required while hiding material and materialname; any
        // other value, including null, does the reverse.
        if ("1".equals(type)) {
            this.getView().setVisible(false, new String[] {"material", "materialname"});
            this.getView().setVisible(true, new String[] {"series"});
            BasedataEdit material = this.getControl("material");
            material.setMustInput(false);
            BasedataEdit series = this.getControl("series");
            series.setMustInput(true);
        } else {
            this.getView().setVisible(true, new String[] {"material", "materialname"});
            this.getView().setVisible(false, new String[] {"series"});
            BasedataEdit material = this.getControl("material");
            material.setMustInput(true);
            BasedataEdit series = this.getControl("series");
            series.setMustInput(false);
        }
    }

    /**
     * 特征定义F7过滤掉表体已选的特征定义
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "featureid")) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // 过滤掉已经存在于表体的特征定义
            List<Long> ids = new ArrayList<Long>(8);
            for (DynamicObject dynamicObject : entryentity) {
                DynamicObject featureid = dynamicObject.getDynamicObject("featureid");
                if (featureid != null) {
                    ids.add(featureid.getLong("id"));
                }
            }

            QFilter qFilter = new QFilter("id", "not in", ids);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            // The filter is appended to the picker's existing filters, so it narrows the list
            // rather than replacing it.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

}
