// Stand-in for the host platform's API (kd.bos.*): the metadata service implementation; plain behaviour for the runner and tests.
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Reads the import template (bos_importtemplate) by id from the store; its entry "entryentity"
 * lists the exported fields in order, each row with "fieldkey" and "fieldname".
 * A template that does not exist throws.
 */
public class MetadataServiceImpl implements MetadataService {

    static final String TEMPLATE_ENTITY = "bos_importtemplate";

    @Override
    public String getExportWriter(String entityNumber, long templateId, String arg1, String arg2) {
        DynamicObject template = Store.get(TEMPLATE_ENTITY, templateId);
        if (template == null) {
            throw new IllegalStateException("No " + TEMPLATE_ENTITY + " row with id " + templateId + " for " + entityNumber);
        }
        JSONArray formats = new JSONArray();
        for (DynamicObject row : template.getDynamicObjectCollection("entryentity")) {
            JSONObject format = new JSONObject();
            format.put("key", row.getString("fieldkey"));
            format.put("name", row.getString("fieldname"));
            formats.add(format);
        }
        return formats.toJSONString();
    }
}
