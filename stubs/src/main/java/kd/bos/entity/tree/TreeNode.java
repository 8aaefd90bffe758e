// Stand-in for the host platform (kd.bos.*): a node of a tree shown in a picker (fastjson bean).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

	private String parentid;
	private String id;
	private String text;
	private List<TreeNode> children;
	private boolean isOpened;
	private boolean disabled;

	public TreeNode() {
	}

	public TreeNode(String parentId, String id, String text) {
		this.parentid = parentId;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public boolean isIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public TreeNode getTreeNode(String id) {
		return getTreeNode(id, Integer.MAX_VALUE);
	}

	/** This node or a descendant at most depth levels below it with the id; null if none. */
	public TreeNode getTreeNode(String id, int depth) {
		if (id != null && id.equals(this.id)) {
			return this;
		}
		if (depth > 0 && children != null) {
			for (TreeNode child : children) {
				TreeNode node = child.getTreeNode(id, depth - 1);
				if (node != null) {
					return node;
				}
			}
		}
		return null;
	}
}
