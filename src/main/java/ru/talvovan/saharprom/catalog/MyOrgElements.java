/*
 * Keeps a static set of the elements counted as part of the user's organisation, for quick
 * membership checks. reloadMyOrgElements picks the org element by app mode and adds it with its
 * direct children. In inner apps it also adds the matching fired users and sections. It then
 * replaces the set contents under the set's own lock. Those sources are copied at reload time, so
 * later changes to them show only after another reload.
 */
package ru.talvovan.saharprom.catalog;

import java.util.HashSet;

import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;

public class MyOrgElements {

    /**
     * The set is never reassigned, only cleared and refilled, so the object used as its lock stays
     * the same.
     */
    public static HashSet<Element> myOrgElements = new HashSet<Element>();

    /**
     * In inner apps the org element is the inner org element when isRVSCenterOneOrg holds, and the
     * root app element otherwise. In other apps it is the current org id, used only when positive
     * and resolved with second argument 1. A null org element still lets the fired users and
     * sections be added.
     */
    public static void reloadMyOrgElements() {

        HashSet<Element> alOrgElements = new HashSet<Element>();

        Element elemOrg2op = null;
        boolean mAppIsInner = MarketAppInfo.isSomeInnerApp();
        if (mAppIsInner) {
            if ( MarketAppInfo.isRVSCenterOneOrg() ) {
                elemOrg2op = InnerOrgElement.getInnerOrgElement();
            } else {
                elemOrg2op = RootAppElement.getRootAppElement();
            }
        } else {
            int currOrg = NClient.currentOrgID();
            if (currOrg > 0) {
                elemOrg2op = Container.ensureElementByID( currOrg, 1 );
            }
        }

        if (elemOrg2op != null) {
            alOrgElements.add( elemOrg2op );
            alOrgElements.addAll( elemOrg2op.getChilds() );
        }

        if (mAppIsInner) {
            if ( MarketAppInfo.isRVSCenterOneOrg() ) {
                alOrgElements.addAll( InnerOrgElement.innerOrgFiredUsers );
                alOrgElements.addAll( InnerOrgElement.innerOrgSections );
            } else {
                alOrgElements.addAll( RootAppElement.rootAppInnerFiredUsers );
                alOrgElements.addAll( RootAppElement.rootAppInnerSections );
            }
        }

        synchronized (myOrgElements) {
            myOrgElements.clear();
            myOrgElements.addAll(alOrgElements);
        }
    }

    /**
     * Reads under the same lock as the reload, so a check sees either the old contents or the new
     * ones, never a half-filled set.
     */
    public static boolean isElementInMyOrg(Element elem) {
        if (elem == null)
            return false;

        boolean bResult = false;
        synchronized (myOrgElements) {
            bResult = myOrgElements.contains(elem);
        }
        return bResult;
    }

}
