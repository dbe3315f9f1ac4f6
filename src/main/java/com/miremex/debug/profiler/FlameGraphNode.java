/*
 * Holds one frame of a parsed flame graph tree: its call depth, name, raw sample value, share of
 * the total, and flags used for filtering and display. The constructor, attach and detach keep the
 * parent and child links on both sides. The no-argument constructor makes the root, named all, at
 * level 0 with value 0. percent is fixed at creation, while relativePercent can be recomputed
 * against another total.
 */
package com.miremex.debug.profiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlameGraphNode {

	private int level;
	private FlameGraphNode parent;
	private List<FlameGraphNode> children;
	private boolean showSkip;
	private final boolean modelNode;
	private final boolean externalNode;
	private final boolean libraryNode;	
	private final boolean obfuscatedNode;
	private final String name;
	private final float percent;
	private float relativePercent;
	private final long value;
	
	public FlameGraphNode getParent() {
		return parent;
	}

	public List<FlameGraphNode> getChildren() {
		// Sorts the live list in place, largest percent first, on each call and hands it back, so
		// callers see and can change the node's own children.
		Collections.sort(children, (a, b) -> Float.compare(b.percent, a.percent));
		return children;
	}
	
	public int getLevel() {
		return level;
	}

	public long getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}

	public float getPercent() {
		return percent;
	}
	
	public float getRelativePercent() {
		return relativePercent;
	}
	
	public boolean isModelNode() {
		return modelNode;
	}
	
	public boolean isLibraryNode() {
		return libraryNode;
	}
	
	public boolean isExternalNode() {
		return externalNode;
	}
	
	public boolean isObfuscatedNode() {
		return obfuscatedNode;
	}
	
	public void attach(FlameGraphNode parent) {
		if (parent != null) {
			// Only the parent link is replaced; a previous parent keeps this node in its child
			// list.
			this.parent = parent;
			this.parent.children.add(this);
		}
	}
	
	public void setShowSkipLabel() {
		this.showSkip = true;
	}
	
	public boolean showSkipLabel() {
		return showSkip;
	}
	
	public void calcRelativePercent(long totalValue) {
		// For value 250 and totalValue 500 this gives 50.0; a totalValue of 0 gives an infinite or
		// NaN float, not an exception.
		relativePercent = ((float)(100L * value)) / totalValue;
	}
	
	public void detach() {
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		}
	}
	
	public void reverse() {
		children.clear();
		if (parent != null) {
			children.add(parent);
		}
		parent = null;
	}
	
	public FlameGraphNode() {
		children = new ArrayList<>();
		name = "all";
		percent = 100;
		relativePercent = 100;
		value = 0;
		modelNode = true;
		externalNode = false;
		libraryNode = false;
		obfuscatedNode = false;
	}

	public FlameGraphNode(FlameGraphNode parent, int level, String name, long value, float percent,
			boolean modelNode, boolean externalNode, boolean libraryNode, boolean obfuscatedNode) {
		if (parent != null) {
			this.parent = parent;
			this.parent.children.add(this);
		}
		children = new ArrayList<>();
		this.level = level;
		this.name = name;
		this.percent = percent;
		this.relativePercent = percent;
		this.value = value;
		this.modelNode = modelNode;
		this.externalNode = externalNode;
		this.libraryNode = libraryNode;
		this.obfuscatedNode = obfuscatedNode;

	}

}
