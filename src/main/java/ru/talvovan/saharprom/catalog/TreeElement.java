/*
 * Builds a forest of TreeElement nodes from a flat collection of catalog elements, keeping only
 * members of that collection while following the elements' own parent and child links.
 * getTreeElements takes as roots those elements that have no ancestor inside the collection, then
 * walks down each root's descendants. A descendant in the collection becomes a node under its
 * nearest included ancestor; one outside it gets no node, and its children attach higher up. Nodes
 * are created through an ICreate, by default one that makes a plain node and adds it to its
 * parent's child set.
 */
package ru.talvovan.saharprom.catalog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class TreeElement {

    /**
     * Implementations must attach the new node to parent themselves when parent is non-null, as
     * the default does; the walk only uses the returned node as the parent for deeper descendants.
     */
    public interface ICreate {
        public TreeElement create(TreeElement parent, Element element);
    }

    private static ICreate defaultCreator;
    /**
     * Stays null until a child is added or an iterator is requested, so getChildren can return
     * null while getChildCount reports 0.
     */
    private HashSet<TreeElement> childes = null;
    private Element element;

    public int getChildCount() {
        return childes == null ? 0 : childes.size();
    }

    public HashSet<TreeElement> getChildren() {
        return childes;
    }

    /**
     * Creates the empty set on demand so callers always get a usable iterator.
     */
    public Iterator<TreeElement> getChildesIterator() {
        if (childes == null) {
            childes = new HashSet<TreeElement>();
        }
        return childes.iterator();
    }

    public boolean addChild(TreeElement el) {
        if (childes == null) {
            childes = new HashSet<TreeElement>();
        }
        return childes.add(el);
    }

    public Element getOwnElement() {
        return element;
    }

    //---- получить может ли существовать элемент без родителей
    private static boolean _getIsRoot(Element element, Collection<Element> source, HashSet<Element> visited) {
        // Revisiting an element already seen in this check counts as having no parent, which keeps
        // cycles in the parent graph from recursing forever.
        if (visited.contains(element)) {
            //---- помечен как корень ибо уже был просмотрен и не принес результата
            return true;
        }
        visited.add(element);
        boolean parentExsist = _getIsAnyParentsExsist(element, source, visited);
        if (parentExsist) {
            return false;
        }
        return true;
    }

    //---- определить есть ли хоть одно родительское свойство у элемента есть на вхождение в source
    private static boolean _getIsAnyParentsExsist(Element element, Collection<Element> source, HashSet<Element> visited) {

        // Searches all ancestors, not only direct parents. For example, with source {A, C} and the
        // chain C→B→A where B is not in source, C is not a root because its grandparent A is in
        // source.
        if (element.getParentCount() <= 0) {
            return false;
        }

        for (Element p : element.getParents()) {

            if (source.contains(p)) {
                return true;
            }
            // visited is shared across the whole search, so each ancestor is expanded at most
            // once.
            if (!visited.contains(p)) {
                visited.add(p);
                if (_getIsAnyParentsExsist(p, source, visited)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void _fillTreeElementColleactionFromRoot(TreeElement rootTreeEl, ICreate creator, Collection<Element> source) {
        // already_done is new for each root, so an element reachable from two roots gets a node
        // under each of them.
        HashSet<Element> already_done = new HashSet<Element>();
        Element rootEl = rootTreeEl.element;

        if (rootEl == null || rootEl.getChildCount() <= 0) {
            return;
        }

        for (Element child : rootTreeEl.element.getChilds()) {
            _fillTreeElementColleactionFromParent(rootTreeEl, child, creator, source, already_done);
        }

    }

    private static void _fillTreeElementColleactionFromParent(TreeElement parentTreeEl, Element element, ICreate creator, Collection<Element> source, HashSet<Element> alreadyDone) {

        // The element is marked before descending, so a cycle in child links cannot loop forever.
        alreadyDone.add(element);

        TreeElement curTreeEl;
        // An element outside source gets no node, and its children attach to the current node
        // instead. For example, with root A, child B not in source and grandchild C in source, C
        // becomes a child of A's node.
        if (source.contains(element)) {
            curTreeEl = creator.create(parentTreeEl, element);
        } else {
            curTreeEl = parentTreeEl;
        }

        if (element.getChildCount() > 0) {
            //---- спускаемся дальше
            for (Element child : element.getChilds()) {
                if (!alreadyDone.contains(child)) {
                    _fillTreeElementColleactionFromParent(curTreeEl, child, creator, source, alreadyDone);
                }
            }
        }

    }

    private static ICreate getDefaultCreator() {
        // A single shared instance is created on first use, without synchronization.
        if (defaultCreator == null) {
            defaultCreator = new ICreate() {
                @Override
                public TreeElement create(TreeElement parent, Element element) {
                    TreeElement res = new TreeElement();
                    res.element = element;
                    if (parent != null) {
                        parent.addChild(res);
                    }
                    return res;
                }
            };
        }
        return defaultCreator;
    }

    public static HashSet<TreeElement> getTreeElements(Collection<Element> source) {
        return getTreeElements(source, getDefaultCreator());
    }

    public static TreeElement createTreeElement(TreeElement parent, Element element) {
        return getDefaultCreator().create(parent, element);
    }

    public static HashSet<TreeElement> getTreeElements(Collection<Element> source, ICreate creator) {

        HashSet<TreeElement> res = new HashSet<TreeElement>();
        // A scratch set reused for each candidate and cleared first, so visits made for one
        // element do not affect the next.
        HashSet<Element> deleteRoot = new HashSet<Element>();

        if (source != null && creator != null) {
            for (Element element : source) {
                deleteRoot.clear();
                if (_getIsRoot(element, source, deleteRoot)) {
                    // Roots are created with a null parent, so they are collected in res instead
                    // of under another node.
                    TreeElement root = creator.create(null, element);
                    res.add(root); //---- добавим корень
                    _fillTreeElementColleactionFromRoot(root, creator, source);
                }
            }
        }

        return res;
    }
}
