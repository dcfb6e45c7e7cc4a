// Stand-in for the host platform's API (kd.bos.*): one field of an entity, read from its metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, integer, long, decimal, boolean, date, combo, basedata, mulbasedata or entry. */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or of a multi-base-data field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    @Override
    public String toString() {
        return name;
    }
}
