/*
 * Provides static report helpers: a tree of a basedata field's referenced fields, the set of field
 * names of a row meta, and splitting of comma-joined column text.
 */
package kd.bplat.scmc.report.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表工具
 */
public class ReportUtil {

	/**
	 * 基础资料字段的引用属性树：根节点为字段，子节点为引用实体的字段（id为字段名）；其他字段返回null
	 */
	public static TreeNode buildRefColTree(MainEntityType type, String col) {
		// Returns null when the property is not complex or its complex type is not a main entity
		// type, for example a plain text field.
		IDataEntityProperty pro = type.findProperty(col);
		if(!(pro instanceof IComplexProperty)) {
			return null;
		}
		IDataEntityType refType = ((IComplexProperty)pro).getComplexType();
		if(!(refType instanceof MainEntityType)) {
			return null;
		}
		// The root has an empty parent id and the column as id, and each child uses the column as
		// parent id and the referenced field's name as id.
		TreeNode root = new TreeNode("", col, pro.getDisplayName().getLocaleValue());
		for(IDataEntityProperty refPro : ((MainEntityType)refType).getAllFields().values()) {
			root.addChild(new TreeNode(col, refPro.getName(), refPro.getDisplayName().getLocaleValue()));
		}
		// The root is marked opened, so its children show at once.
		root.setIsOpened(true);
		return root;
	}

	public static Set<String> getDataCols(RowMeta rowMeta) {
		// Returned as a set for fast contains checks, such as those in RowSumTransform.
		Set<String> cols = new HashSet<>(32);
		Collections.addAll(cols, rowMeta.getFieldNames());
		return cols;
	}

	/** 逗号拼接的字段拆分为列表，空文本返回空列表 */
	public static List<String> splitCombColToList(String cols) {
		List<String> result = new ArrayList<>(8);
		if(StringUtils.isNotBlank(cols)) {
			// For example, "a, b,,c " gives [a, b, c]: blank items are dropped and each item is
			// trimmed.
			for(String col : cols.split(",")) {
				if(StringUtils.isNotBlank(col)) {
					result.add(col.trim());
				}
			}
		}
		return result;
	}
}
