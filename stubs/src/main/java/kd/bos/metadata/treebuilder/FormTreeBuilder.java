// Stand-in for the host platform (kd.bos.*): builds the field tree of an entity for a field picker.
package kd.bos.metadata.treebuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormTreeBuilder {

	/**
	 * Root = the entity; children = its header fields, one node per entry holding the entry's fields, and below
	 * a base data field the fields of the entity it refers to. Node ids are field paths: "qty" for an entry
	 * field, "material.number" below a base data field. With a matched property only fields of its kind are
	 * selectable, and branches without one are left out.
	 */
	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
		root.setIsOpened(true);
		if (option.isIncludePKField()) {
			addLeaf(root, type.getPrimaryKey(), "", option);
		}
		Map<String, TreeNode> entryNodes = new LinkedHashMap<>();
		for (IDataEntityProperty pro : type.getAllFields().values()) {
			IDataEntityType owner = pro.getParent();
			TreeNode parent = root;
			if (!(owner instanceof MainEntityType)) {
				parent = entryNodes.get(owner.getName());
				if (parent == null) {
					parent = new TreeNode(root.getId(), owner.getName(), owner.getDisplayName().getLocaleValue());
					parent.setDisabled(true);
					entryNodes.put(owner.getName(), parent);
				}
			}
			if (!(pro instanceof BasedataProp)) {
				addLeaf(parent, pro, "", option);
				continue;
			}
			TreeNode node = addLeaf(parent, pro, "", option);
			boolean matched = node != null;
			if (!matched) {
				node = new TreeNode(parent.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
				node.setDisabled(true);
			}
			MainEntityType ref = MetadataServiceHelper.getDataEntityType(((BasedataProp) pro).getBaseEntityId());
			String prefix = pro.getName() + ".";
			if (option.isIncludePKField()) {
				addLeaf(node, ref.getPrimaryKey(), prefix, option);
			}
			for (IDataEntityProperty refPro : ref.getAllFields().values()) {
				addLeaf(node, refPro, prefix, option);
			}
			if (!matched && node.getChildren() != null) {
				parent.addChild(node);
			}
		}
		for (TreeNode entryNode : entryNodes.values()) {
			if (entryNode.getChildren() != null) {
				root.addChild(entryNode);
			}
		}
		return root;
	}

	private static TreeNode addLeaf(TreeNode parent, IDataEntityProperty pro, String prefix, PropTreeBuildOption option) {
		if (!isMatched(option.getMatchedProperty(), pro)) {
			return null;
		}
		TreeNode node = new TreeNode(parent.getId(), prefix + pro.getName(), pro.getDisplayName().getLocaleValue());
		parent.addChild(node);
		return node;
	}

	/** Base data matches base data of the same entity; other fields match fields of the same value type. */
	private static boolean isMatched(IDataEntityProperty matched, IDataEntityProperty pro) {
		if (matched == null) {
			return true;
		}
		if (matched instanceof BasedataProp) {
			return pro instanceof BasedataProp
					&& ((BasedataProp) matched).getBaseEntityId().equals(((BasedataProp) pro).getBaseEntityId());
		}
		return !(pro instanceof BasedataProp) && matched.getPropertyType() == pro.getPropertyType();
	}
}
