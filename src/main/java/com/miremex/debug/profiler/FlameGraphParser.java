/*
 * Builds a FlameGraphNode tree from flame graph text lines, hiding frames by three flags and the
 * model package. Lines are ignored until the root line, whose value field becomes the total. Each
 * later line is placed by its level under the nearest shallower ancestor. A hidden frame can be
 * held as pending and spliced in above the next shown frame. Relative percents are computed last.
 */
package com.miremex.debug.profiler;

import com.miremex.util.ErrorHandlingUtils;

import java.util.List;

public class FlameGraphParser {

	private static final String ROOT_PREFIX = "f(0,0,";

	// Treats a name as obfuscated when its last or second-to-last segment is very short
	private static boolean isObfuscatedName(String name) {
		// Text after the first colon or apostrophe is cut off before splitting on dots and dollar
		// signs. For a.b.C.run the pieces are a, b, C and run, and C is shorter than three
		// characters, so this returns true.
		if (name.contains(":")) {
			name = name.split("\\:", 2)[0];
		}

		if (name.contains("'")) {
			name = name.split("\\'", 2)[0];
		}

		String[] splittedName = name.split("[\\.\\$]");

		if (splittedName.length > 2) {
			if(splittedName[splittedName.length-1].length() < 3)
			{
				return true;
			}
			if(splittedName[splittedName.length-2].length() < 3 &&
							splittedName[splittedName.length-2].length() > 0 &&
							!Character.isDigit(splittedName[splittedName.length-2].charAt(0)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Model frames are always shown. With showExternalMethods off, only com.miremex. frames can also
	 * show. Thread.run frames are always hidden.
	 */
	private static boolean isVisible(FlameGraphNode node, boolean showLibraryMethods, boolean showObfuscatedNames, boolean showExternalMethods) {
		if(node.isModelNode())
		{
			return true;
		}
		if(!showLibraryMethods)
		{
			if(node.isLibraryNode()) 
			{
				return false;
			}
		}
		if(!showObfuscatedNames)
		{
			if(node.isObfuscatedNode())
			{
				return false;
			}
		}
		if(!showExternalMethods)
		{
			if(!node.isLibraryNode())
			{
				return false;
			}
		}
		if(node.getName().contains("java.lang.Thread.run"))
		{
			return false;
		}
		return true;
	}

	public static FlameGraphNode parse(List<String> dump, String modelPackage, boolean showLibraryMethods, boolean showObfuscatedNames, boolean showExternalMethods) {

		ErrorHandlingUtils.log("Loading dump");
		long totalValue = 0;
		FlameGraphNode root = null;
		FlameGraphNode parent = null;
		FlameGraphNode currentNode = null;
		boolean skipParent = true;

		for (String node : dump) {
			if (root == null) {
				if (node.startsWith(ROOT_PREFIX)) {
					totalValue = Long
							.parseLong(node.substring(ROOT_PREFIX.length()).split(",")[0]);
					root = new FlameGraphNode();
					parent = root;
				}
				continue;
			}
			
			if ("".equals(node)) {
				continue;
			}
		
			// A line such as f(3,0,250,3,'a.b.Cde.run') gives level 3, value 250 and a name field;
			// dropping its first character and last two leaves a.b.Cde.run.
			String[] nodeParams = node.substring(2).split(",", 5);
			String name = nodeParams[4].substring(1, nodeParams[4].length() - 2);
			long value = Long.parseLong(nodeParams[2]);
			float percent = ((float) (100 * value)) / totalValue;
			int level = Integer.parseInt(nodeParams[0]);
			boolean libraryNode = name.startsWith("com.miremex.");
			boolean modelNode = name.startsWith(modelPackage);
			boolean obfuscatedNode = isObfuscatedName(name);
			boolean isExternalNode = false;

			// Climb back up to the parent of the current level
			if (parent.getLevel() > level - 1) {
				currentNode = null;
				while (parent.getLevel() > level - 1) {
					FlameGraphNode curParent = parent.getParent();
					if(curParent == null)
					{
						break;
					}
					parent = curParent;
					skipParent = true;
					if(parent != root && isVisible(parent, showLibraryMethods, showObfuscatedNames, showExternalMethods)) {
						skipParent = false;
					}
				}
			}

			FlameGraphNode child = new FlameGraphNode(null, level, name, value, percent, modelNode, isExternalNode,
					libraryNode, obfuscatedNode);
			
			boolean visible = isVisible(child, showLibraryMethods, showObfuscatedNames, showExternalMethods);
			
			// A frame is dropped when it is hidden and its parent was skipped, or when the
			// short-segment name check flags it and such names are off. A hidden frame directly
			// under a shown one is still added. Only the latest dropped frame stays pending.
			if ((skipParent && !visible) || (!showObfuscatedNames && obfuscatedNode)) {
				skipParent = true;
				currentNode = child;
				continue;
			} else {
				// A skipped frame that is not above this line's level is not its caller.
				if (currentNode != null && currentNode.getLevel() < level) {
					// A level gap between the pending frame and this line means frames were left
					// out, and the label marks that gap.
					if (currentNode.getLevel() != child.getLevel() - 1) {
						child.setShowSkipLabel();
					}
					if (!currentNode.isObfuscatedNode()) {
						currentNode.attach(parent);
						child.attach(currentNode);
					} else {
						child.attach(parent);
					}
				} else {
					child.attach(parent);
				}			
				
				parent = child;
				skipParent = !visible;
				currentNode = null;
			}
		}

		if (root == null) {
			return null;
		}

		ErrorHandlingUtils.log("Loading ended");
		// The root's own value is 0, so the base is the sum of its direct children. With children
		// of 300 and 200, a node of 300 gets 60.0 and the root gets 0.0. With no children the root
		// gets NaN.
		long totalPercents = root.getChildren().stream().mapToLong(directChild -> directChild.getValue()).sum();
		
		calcRelativePercents(root, totalPercents);

		return root;
	}

	private static void calcRelativePercents(FlameGraphNode root, long totalPercents) {
		root.calcRelativePercent(totalPercents);
		for (FlameGraphNode child : root.getChildren()) {
			calcRelativePercents(child, totalPercents);
		}
	}
	
	/**
	 * Searches depth-first and stops at the first model node, or at the first library node when
	 * libraryOnly is set.
	 */
	private static boolean containsVisibleNode(FlameGraphNode node, boolean libraryOnly) {
		if(node.isModelNode() || (node.isLibraryNode() && libraryOnly))
		{
			return true;
		}
		for(FlameGraphNode child : node.getChildren()) {
			if (containsVisibleNode(child, libraryOnly)) {
				return true;
			}
		}
		return false;
	}
}
