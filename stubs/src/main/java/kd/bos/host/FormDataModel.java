// Stand-in for the host platform's API (kd.bos.*): the model of a form opened by the runner; plain behaviour for the runner and tests.
package kd.bos.host;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(DynamicObjectType type) {
        super(type);
    }
}
