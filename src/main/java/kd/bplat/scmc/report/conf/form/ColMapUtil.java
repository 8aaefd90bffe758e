/*
 * Resolves and describes field paths on entity metadata for the report column mapping form.
 * getMainEntityType turns a base data field that references an entity into that entity's metadata.
 * checkExist, getColFullName and getFullCol then walk a dotted path such as "material.name"
 * against that metadata. Each later step is looked up on the referenced entity type when the
 * previous property is base data, or on the main entity when it is an entry, and the walk stops at
 * any other kind of property. checkExist throws on a missing step, while getColFullName and
 * getFullCol return the notExistCol message text in place of a result.
 */
package kd.bplat.scmc.report.conf.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ColMapUtil {

    /**
     * The field's value is a base data object whose "id" string is used as the entity number to
     * load. An empty field fails with a prompt naming the field's label, and an unknown number
     * fails naming the field key.
     */
    public static MainEntityType getMainEntityType(final IDataModel model, final String fieldName) {
        final DynamicObject entity = model.getDataEntity().getDynamicObject(fieldName);
        if (entity == null) {
            final IDataEntityProperty pro = model.getDataEntityType().findProperty(fieldName);
            final String proName = getProName(pro);
            throw new KDBizException(ResManager.loadKDString("先选择“{0}”。" , "ColMapUtil_0",
                    "mpscmm-mscommon-report", new Object[] { proName }));
        }
        final String number = entity.getString("id");
        final MainEntityType type = MetadataServiceHelper.getDataEntityType(number);
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("元数据“{0}”实体不存在。", "ColMapUtil_1",
                    "mpscmm-mscommon-report", new Object[] { fieldName }));
        }
        return type;
    }

    private static void throwColNotExist(final MainEntityType entity, final String col) {
        final String type = entity.getName();
        throw new KDBizException(ResManager.loadKDString(
                "实体对象“{0}”，找不到字段“{1}”，请检查字段是否存在或引用属性是否正确。", "ColMapUtil_2",
                "mpscmm-mscommon-report", new Object[] { type,
                        col }));
    }

    /**
     * This method only throws. It returns normally when every step resolves, or when the walk
     * stops early at a property that is neither base data nor entry, so any segments after such a
     * property go unchecked.
     */
    public static void checkExist(final MainEntityType entity, final String col) {
        final String[] proCols = col.split("\\.");
        IDataEntityProperty pro = entity.findProperty(proCols[0]);
        if (pro == null) {
            throwColNotExist(entity, col);
        }
        if (proCols.length > 1) {
            BasedataProp basePro = null;
            for (int i = 1; i < proCols.length; ++i) {
                if (!(pro instanceof BasedataProp)) {
                    if (!(pro instanceof EntryProp)) {
                        break;
                    }
                    // An entry's children are searched for on the main entity as a whole, not on
                    // the entry type.
                    pro = entity.findProperty(proCols[i]);
                    if (pro == null) {
                        throwColNotExist(entity, col);
                    }
                } else {
                    basePro = (BasedataProp)pro;
                    final MainEntityType type = MetadataServiceHelper.getDataEntityType(basePro.getBaseEntityId());
                    pro = type.findProperty(proCols[i]);
                    if (pro == null) {
                        throwColNotExist(entity, col);
                    }
                }
            }
        }
    }

    /**
     * Builds a label path in which the first segment carries its parent entry labels and each
     * later segment adds its own label; e.g. "material.name" with material inside an entry
     * labelled Details reads "Details.Material.Name". Blank input gives null, and a missing
     * segment gives the notExistCol message instead of a name.
     */
    public static String getColFullName(final MainEntityType entity, final String col) {
        if (StringUtils.isBlank(col)) {
            return null;
        }
        final String[] proCols = col.split("\\.");
        IDataEntityProperty pro = entity.findProperty(proCols[0]);
        if (pro == null) {
            return notExistCol(col);
        }
        final StringBuilder name = new StringBuilder(getFullName(pro.getParent(), getProName(pro)));
        if (proCols.length > 1) {
            BasedataProp basePro = null;
            for (int i = 1; i < proCols.length; ++i) {
                if (!(pro instanceof BasedataProp)) {
                    if (!(pro instanceof EntryProp)) {
                        break;
                    }
                    pro = entity.findProperty(proCols[i]);
                    if (pro == null) {
                        return notExistCol(col);
                    }
                    name.append('.').append(getProName(pro));
                } else {
                    basePro = (BasedataProp)pro;
                    final MainEntityType type = MetadataServiceHelper.getDataEntityType(basePro.getBaseEntityId());
                    pro = type.findProperty(proCols[i]);
                    if (pro == null) {
                        return notExistCol(col);
                    }
                    name.append('.').append(getProName(pro));
                }
            }
        }
        return name.toString();
    }

    /**
     * The primary key property is shown with a fixed localized label instead of its display name.
     */
    private static String getProName(final IDataEntityProperty pro) {
        return "id".equals(pro.getName()) ? ResManager.loadKDString("ID", "ColMapUtil_3",
                "mpscmm-mscommon-report", new Object[0]) : pro.getDisplayName().getLocaleValue();
    }

    /**
     * Recurses up the parent chain, prefixing the label of each non-main parent, so a field inside
     * a sub-entry of an entry gets two prefixes; the main entity itself adds nothing.
     */
    private static String getFullName(final IDataEntityType parent, final String colName) {
        if (parent instanceof MainEntityType) {
            return colName;
        }
        return getFullName(parent.getParent(), parent.getDisplayName().getLocaleValue() + "." + colName);
    }

    /**
     * Returns the message instead of throwing, so callers can store it in a name or column field.
     */
    public static String notExistCol(final String col) {
        return ResManager.loadKDString("字段“{0}”不存在，请删除。", "ColMapUtil_4",
                "mpscmm-mscommon-report", new Object[] { col });
    }

    /**
     * Prefixes the path with the keys, not labels, of the entries that hold its first segment;
     * e.g. "qty" under sub-entry "subentry" of entry "entry" becomes "entry.subentry.qty" on the
     * third parent step, which reaches the main entity.
     */
    public static String getFullCol(final MainEntityType srcEntity, String col) {
        String simpleName = col;
        int index = col.indexOf(".");
        if (index > 0) {
            simpleName = col.substring(0, index);
        }
        final IDataEntityProperty pro = srcEntity.findProperty(simpleName);
        if (pro == null) {
            return notExistCol(col);
        }
        IDataEntityType parent = null;
        int count = 0;
        // prefix the column with the names of its parent entries until the main entity is reached
        do {
            parent = ((parent == null) ? pro.getParent() : parent.getParent());
            if (parent instanceof MainEntityType) {
                return col;
            }
            col = parent.getName() + "." + col;
            simpleName = parent.getName() + "." + simpleName;
        } while (++count <= 4);
        throw new KDBizException(ResManager.loadKDString("字段“{0}”循环解析超过4层，不能再解析。",
                "ColMapUtil_5", "mpscmm-mscommon-report", new Object[] { col }));
    }
}
