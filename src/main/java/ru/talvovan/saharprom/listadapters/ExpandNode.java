/*
 * Groups catalog elements for an expandable list: each node holds a parent Element and an ordered
 * list of arbitrary child objects. The nested List holds the nodes in group order. Lookups by
 * group and child position are bounds-checked and give null or 0 instead of throwing. Ids come
 * from the objects themselves, combining their two numbers through RVS where an object carries
 * them.
 */
package ru.talvovan.saharprom.listadapters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.RVS;

public class ExpandNode {
    private Element parent;
    private ArrayList<Object> childs;

    public Element getParent() {
        return parent;
    }

    /**
     * Children are copied into a new list, so later changes to the given collection have no
     * effect; null gives an empty node.
     */
    public ExpandNode(Element parent, Collection<? extends Object> childs) {
        this.parent = parent;
        this.childs = new ArrayList<>();

        if (childs == null)
            return;
        this.childs.addAll(childs);
    }

    public int getChildCount() {
        if (childs == null) return 0;
        return childs.size();
    }

    /**
     * A null child is ignored and null is returned; otherwise the same child is returned for
     * chaining.
     */
    public Object addChild(Object child) {
        if (child == null) return null;
        getChildes().add(child);
        return child;
    }

    /**
     * Children are appended in the set's iteration order, which a HashSet does not fix.
     */
    public void addAllChildes(HashSet<? extends Object> childes) {
        if (childes == null || childes.size() == 0) return;
        getChildes().addAll(childes);
    }

    /**
     * An out-of-range index gives null rather than throwing.
     */
    public Object getChild(int index) {
        if (childs == null || index < 0 || index >= childs.size()) return null;
        return childs.get(index);
    }

    public ArrayList<Object> getChildes() {
        if (childs == null) childs = new ArrayList<Object>();
        return childs;
    }

    public static class List {
        ArrayList<ExpandNode> nodes;

        public ExpandNode add(ExpandNode node) {
            nodes.add(node);
            return node;
        }

        public ArrayList<ExpandNode> getNodes() {
            return nodes;
        }

        /**
         * Replaces this list's nodes with the same node objects held by nw; the nodes are shared,
         * not copied.
         */
        public void assign(List nw) {
            nodes.clear();
            nodes.addAll(nw.nodes);
        }

        public int getCount() {
            if (nodes == null) return 0;
            return nodes.size();
        }

        public ExpandNode getNode(int group) {
            if (group < 0 || group >= getCount()) return null;
            return nodes.get(group);
        }

        public Element getNodeParent(int group) {
            ExpandNode n = getNode(group);
            if (n == null) return null;
            return n.parent;
        }

        public Object getNodeChild(int group, int child) {
            ExpandNode n = getNode(group);
            if (n == null) return null;
            return n.getChild(child);
        }

        public int getNodeChildCount(int group) {
            ExpandNode n = getNode(group);
            if (n == null) return 0;
            return n.getChildCount();
        }

        public List() {
            nodes = new ArrayList<ExpandNode>();
        }

        public long getParentID(int group) {
            Object parent = getNodeParent(group);
            return getObjectID(parent);
        }

        public long getChildID(int group, int child) {
            Object obj = getNodeChild(group, child);
            return getObjectID(obj);
        }

        /**
         * Elements render by name, null as the text "null", and anything else through toString.
         */
        protected String getObjectText(Object obj) {
            if (obj == null) return "null";
            if (obj instanceof Element)
                return ((Element) obj).getName();
            return obj.toString();
        }

        /**
         * Element, Element.ID and RVS.ID each map their two numbers through RVS.getLongID. Null
         * maps to 0, and other objects fall back to their identity hash code.
         */
        protected long getObjectID(Object obj) {
            if (obj == null) return 0;
            if (obj instanceof Element)
                return RVS.getLongID(((Element) obj).getCatId(), ((Element) obj).getId());
            if (obj instanceof Element.ID)
                return RVS.getLongID(((Element.ID) obj).catID, ((Element.ID) obj).elID);
            if (obj instanceof RVS.ID)
                return RVS.getLongID(((RVS.ID) obj).serID, ((RVS.ID) obj).numID);
            return System.identityHashCode(obj);
        }
    }
}
