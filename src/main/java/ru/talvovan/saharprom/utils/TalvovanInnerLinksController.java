package ru.talvovan.saharprom.utils;

import java.util.ArrayList;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Static helpers only; sections are matched by exact, case-sensitive string equality, and the
 * parser lowercases segments before matching.
 */
public class TalvovanInnerLinksController {

    public static final String TALVOVAN_GLOBAL_SECTION_CONTACTS    = "contacts";
    public static final String TALVOVAN_GLOBAL_SECTION_DIALOGS     = "dialogs";
    public static final String TALVOVAN_GLOBAL_SECTION_FEEDS       = "feeds";
    public static final String TALVOVAN_GLOBAL_SECTION_APPS        = "apps";
    public static final String TALVOVAN_GLOBAL_SECTION_HOMEPAGE    = "home";
    public static final String TALVOVAN_GLOBAL_SECTION_SETTINGS    = "settings";
    public static final String TALVOVAN_GLOBAL_SECTION_SEARCH      = "search";

    public static final String TALVOVAN_MINITEL_SECTION_FEED       = "feed";
    public static final String TALVOVAN_MINITEL_SECTION_MESSAGES   = "dialog";
    public static final String TALVOVAN_MINITEL_SECTION_INFO       = "info";
    public static final String TALVOVAN_MINITEL_SECTION_APP        = "app";

    public static final String TALVOVAN_SINGLE_OBJECT_SECTION_POST     = "post";
    public static final String TALVOVAN_SINGLE_OBJECT_SECTION_MESSAGE  = "message";

    /**
     * Default host for links; the inner-app host is derived at call time instead.
     */
    public static final String TALVOVAN_INNER_LINK_PREFIX = "m.portal.example";

    public static String getLinkWithoutHttpPrefix( String linkWithPrefix ) {
        if( linkWithPrefix == null || linkWithPrefix.length() == 0 )
            return linkWithPrefix;

        if( linkWithPrefix.startsWith("https://") )
            return linkWithPrefix.substring( 8 );
        else
            if( linkWithPrefix.startsWith("http://") )
                return linkWithPrefix.substring( 7 );
            else
                return linkWithPrefix;
    }

    /**
     * Returns the host part only, without a scheme or a slash.
     */
    public static String getTalvovanInnerLinkPrefix() {
        String linkPrefix = TALVOVAN_INNER_LINK_PREFIX;
        String rootInnerMinitelSignToBeReplaced = "__INNER_MINITEL__";
        boolean needReplaceMinitelSign = false;
        // For inner apps the placeholder token is put into a host template and then swapped for
        // the current or last inner root element; other apps keep the default host.
        if( MarketAppInfo.isSomeInnerApp() ) {
            linkPrefix              = String.format("%s.i.portal.example", rootInnerMinitelSignToBeReplaced );
            needReplaceMinitelSign  = true;
        }

        // replaceAll reads the placeholder as a regex, which is literal here because it holds only
        // letters and underscores; the result is lowercased so it can be compared with the
        // lowercased first segment in getTalvovanInnerLinkParams.
        if( needReplaceMinitelSign && rootInnerMinitelSignToBeReplaced.length() > 0 )
            linkPrefix = linkPrefix.replaceAll( rootInnerMinitelSignToBeReplaced, NClient.currentOrLastInnerRootElement() ).toLowerCase();

        return linkPrefix;
    }

    /**
     * Null and empty are rejected first so that equals never runs on null.
     */
    public static boolean isParamValidGlobalSection( String sectionParam ) {
        if( sectionParam == null || sectionParam.length() == 0 )
            return false;

        return  sectionParam.equals( TALVOVAN_GLOBAL_SECTION_CONTACTS  ) ||
                sectionParam.equals( TALVOVAN_GLOBAL_SECTION_DIALOGS   ) ||
                sectionParam.equals( TALVOVAN_GLOBAL_SECTION_FEEDS     ) ||
                sectionParam.equals( TALVOVAN_GLOBAL_SECTION_APPS      ) ||
                sectionParam.equals( TALVOVAN_GLOBAL_SECTION_HOMEPAGE  ) ||
                sectionParam.equals( TALVOVAN_GLOBAL_SECTION_SETTINGS  ) ||
                sectionParam.equals( TALVOVAN_GLOBAL_SECTION_SEARCH    )
        ;
    }

    /**
     * Note that the messages section is the segment "dialog", while "message" belongs to the
     * single-object sections.
     */
    public static boolean isParamValidMinitelSection( String sectionParam ) {
        if( sectionParam == null || sectionParam.length() == 0 )
            return false;

        return  sectionParam.equals( TALVOVAN_MINITEL_SECTION_MESSAGES ) ||
                sectionParam.equals( TALVOVAN_MINITEL_SECTION_FEED     ) ||
                sectionParam.equals( TALVOVAN_MINITEL_SECTION_INFO     ) ||
                sectionParam.equals( TALVOVAN_MINITEL_SECTION_APP      )
        ;
    }

    /**
     * These two values can appear as the third segment only when no element section matched there.
     */
    public static boolean isParamValidSingleObjectSection( String sectionParam ) {
        if( sectionParam == null || sectionParam.length() == 0 )
            return false;

        return  sectionParam.equals( TALVOVAN_SINGLE_OBJECT_SECTION_MESSAGE   ) ||
                sectionParam.equals( TALVOVAN_SINGLE_OBJECT_SECTION_POST      )
        ;
    }

    /**
     * Collects digit characters at either end of a string and converts them to an int. Validity is
     * sticky: after one non-digit, every later add returns false and getValue returns the caller's
     * fallback.
     */
    public static class IntFromChars {
        private StringBuilder validValueAsStr;
        /**
         * Starts true and is set to false only by a rejected character; nothing resets it.
         */
        public boolean valid = true;
        public int digitsAdded = 0;

        public IntFromChars() {
            validValueAsStr = new StringBuilder("");
        }

        /**
         * Character.isDigit also accepts non-ASCII Unicode digits, so such characters are stored
         * as well.
         */
        public boolean addDigitToTheRight( char digitChar ) {
            if( !this.valid )
                return false;

            if( !Character.isDigit( digitChar ) ) {
                this.valid = false;

                return false;
            }

            this.validValueAsStr.append(digitChar);
            this.digitsAdded++;

            return true;
        }

        /**
         * Inserting at index 0 builds the number from its last digit backwards: adding '3' and
         * then '2' gives "23".
         */
        public boolean addDigitToTheLeft( char digitChar ) {
            if( !this.valid )
                return false;

            if( !Character.isDigit( digitChar ) ) {
                this.valid = false;
                return false;
            }

            this.validValueAsStr.insert(0,digitChar);
            this.digitsAdded++;

            return true;
        }

        /**
         * An invalid sequence returns ifError; an empty but valid one returns 0, not ifError.
         */
        public int getValue( int ifError ) {
            if( !this.valid )
                return ifError;

            if( this.digitsAdded == 0 )
                return 0;

            // The conversion is delegated to StringEx.strToInt with 0 as its second argument.
            return StringEx.strToInt(this.validValueAsStr.toString(),0);
        }
    }

    /**
     * Both ids must be non-negative, so zero counts as valid; null is rejected.
     */
    public static boolean isRVSIDValid( RVS.ID id ) {
        if( id == null )
            return false;

        return id.serID >=0 && id.numID >= 0;
    }

    /**
     * Result of getTalvovanInnerLinkParams. The -1 and null defaults mean the segment was absent
     * or did not match; the predicates below read these fields to classify the link.
     */
    public static class TalvovanInnerLinkParamsContainer {

        public String fullLink = null;
        public boolean mTalvovanPrefixAvailable = false;
        public boolean innerAppTalvovanPrefixAvailable = false;

        /**
         * Every segment from split, in order, including those the switch ignores (index 4 and
         * beyond).
         */
        public ArrayList<String> params;
        public String minitel = null;
        /**
         * Filled together with elementCatId and minitel from the second segment when its parsed
         * ids pass isRVSIDValid.
         */
        public int elementId = -1;
        public int elementCatId = -1;
        public String elementSection = null;
        public String globalSection = null;
        public String singleObjectSection = null;
        public String singleObjectId = null;

        public int singleObjectSerId = -1;
        public int singleObjectNumId = -1;

        public TalvovanInnerLinkParamsContainer() {
            params = new ArrayList<>();
        }

        public boolean isGlobalMenuFragment() {
            return ( this.mTalvovanPrefixAvailable || this.innerAppTalvovanPrefixAvailable ) && TalvovanInnerLinksController.isParamValidGlobalSection( this.globalSection );
        }

        /**
         * Requires an element section in the third segment, so a link whose third segment is
         * "post" or "message" leaves elementSection null and is not a one-element fragment.
         */
        public boolean isOneElementFragment() {
            if( (this.mTalvovanPrefixAvailable || this.innerAppTalvovanPrefixAvailable) &&
                    (this.minitel != null && this.minitel.length() > 0) &&
                    this.isElementValid() &&
                    TalvovanInnerLinksController.isParamValidMinitelSection(this.elementSection)
                    ) {
                return true;
            }
            else
                return false;
        }

        /**
         * True when the link is either a global menu link or a one-element link on a recognised
         * host.
         */
        public boolean isValidInnerLink() {
            return (this.mTalvovanPrefixAvailable || this.innerAppTalvovanPrefixAvailable) && ( this.isGlobalMenuFragment() || this.isOneElementFragment() );
        }

        /**
         * Checks only the host, not the path.
         */
        public boolean isMTalvovanUrl() {
            return this.mTalvovanPrefixAvailable || this.innerAppTalvovanPrefixAvailable;
        }

        /**
         * Both ids keep their -1 default unless the second segment parsed into valid ids.
         */
        public boolean isElementValid() {
            return this.elementId >= 0 && this.elementCatId >= 0;
        }

    }

    /**
     * Segment 0 is the host, 1 a global section or an element's talvovan id, 2 an element or
     * single-object section, 3 the single object's id. Later segments depend on flags set by
     * earlier ones, so the loop must run in index order.
     */
    public static TalvovanInnerLinkParamsContainer getTalvovanInnerLinkParams( String fullLink ) {
        if( fullLink == null || fullLink.length() == 0 )
            return null;

        // String.split drops trailing empty strings, so a link ending in "/" gives no empty last
        // segment, while an input such as "///" gives an empty array.
        String[] links = getLinkWithoutHttpPrefix( fullLink ).split("/");

        // An empty split result yields null, but any other input returns a container even when the
        // host matched no prefix, so callers must check isMTalvovanUrl() or isValidInnerLink() rather
        // than only testing for null.
        if( links.length == 0 )
            return null;

        TalvovanInnerLinkParamsContainer params = new TalvovanInnerLinkParamsContainer();
        params.fullLink = fullLink;
        boolean singleObjectSectionAvailable = false;
        boolean minitelInfoAvailable = false;
        // Every segment is visited even when the host did not match, because the break in case 0
        // leaves only the switch, not the loop.
        for( int i = 0, n = links.length; i < n; i++ ) {
            String param = links[ i ];

            // Recorded before classification, so params always mirrors the split result.
            params.params.add( param );

            switch( i ) {
                case 0: {
                    // Lowercased so that host matching ignores case, e.g. "M.Portal.Example"
                    // matches.
                    String val = param.toLowerCase();


                    // The inner-app host is recomputed here and compared whole, so a host with a
                    // port or extra subdomain does not match.
                    if( MarketAppInfo.isSomeInnerApp() ) {
                        String testLinkToMatch = "__INNER_MINITEL__.i.portal.example";
                        String kindaDiffPrefix = testLinkToMatch.replaceAll( "__INNER_MINITEL__", NClient.currentOrLastInnerRootElement() ).toLowerCase();
                        params.innerAppTalvovanPrefixAvailable = val.equals( kindaDiffPrefix );
                    }

                    // Checked for every app, so a link with the default host is recognised inside
                    // an inner app as well.
                    params.mTalvovanPrefixAvailable = val.equals( "m.portal.example".toLowerCase() );

                    if( !params.mTalvovanPrefixAvailable && !params.innerAppTalvovanPrefixAvailable )
                        break;
                }break;
                // A global section wins over an element id; if neither applies, every field stays
                // at its default.
                case 1: {
                    String globOrMinitel = param.toLowerCase();
                    if( isParamValidGlobalSection(globOrMinitel) ) {
                        params.globalSection = globOrMinitel;
                    }
                    else {
                        // The element's ids are read from the segment by
                        // Element.getIdsFromTalvovanId; the segment is kept as minitel only when
                        // the ids are non-negative.
                        RVS.ID rvsId = Element.getIdsFromTalvovanId(globOrMinitel);

                        if( isRVSIDValid( rvsId ) ) {
                            minitelInfoAvailable = true;
                            params.minitel          = globOrMinitel;
                            params.elementCatId     = rvsId.serID;
                            params.elementId        = rvsId.numID;
                        }
                    }

                }break;
                // Ignored unless the second segment was an element, so "contacts/dialog" sets no
                // section.
                case 2: {
                    if( minitelInfoAvailable ) {
                        String elemSection = param.toLowerCase();

                        // An element section is tried before the single-object sections.
                        if( isParamValidMinitelSection( elemSection ) ) {
                            params.elementSection = elemSection;
                        }
                        else {
                            if( isParamValidSingleObjectSection( elemSection ) ) {
                                params.singleObjectSection  = elemSection;
                                singleObjectSectionAvailable = true;
                            }
                        }
                    }
                }break;
                // The id keeps its original case, unlike the other segments, and is stored only
                // after an element and a single-object section were both seen.
                case 3: {
                    if( minitelInfoAvailable && singleObjectSectionAvailable ) {
                        params.singleObjectId = param;
                    }
                }break;
            }
        }

        // The container is returned even for foreign hosts; its flags tell whether it is an inner
        // link.
        return params;
    }

    public static String getTalvovanInnerLinkForContacts() {
        return getTalvovanInnerLink( TALVOVAN_GLOBAL_SECTION_CONTACTS );
    }

    public static String getTalvovanInnerLinkForMessageHistory() {
        return getTalvovanInnerLink( TALVOVAN_GLOBAL_SECTION_DIALOGS );
    }

    public static String getTalvovanInnerLinkForForums() {
        return getTalvovanInnerLink( TALVOVAN_GLOBAL_SECTION_FEEDS );
    }

    public static String getTalvovanInnerLinkForApps() {
        return getTalvovanInnerLink( TALVOVAN_GLOBAL_SECTION_APPS );
    }

    public static String getTalvovanInnerLinkForHomePage() {
        return getTalvovanInnerLink( TALVOVAN_GLOBAL_SECTION_HOMEPAGE );
    }

    public static String getTalvovanInnerLinkForSettingsPage() {
        return getTalvovanInnerLink( TALVOVAN_GLOBAL_SECTION_SETTINGS );
    }

    public static String getTalvovanInnerLinkForSearchPage() {
        return getTalvovanInnerLink( TALVOVAN_GLOBAL_SECTION_SEARCH );
    }

    public static String getTalvovanInnerLink( String globalSection ) {
        return getTalvovanInnerLink( globalSection, null );
    }

    public static String getTalvovanInnerLink( String globalSection, String idInSection ) {
        return getTalvovanInnerLink( globalSection, idInSection, false );
    }

    public static String getTalvovanInnerLink( String globalSection, String idInSection, boolean forLoad ) {
        if( !isParamValidGlobalSection( globalSection ) )
            return null;

        // Null becomes "", and a non-empty id gains a leading slash so no dangling "/" is produced
        // when the id is absent.
        idInSection = StringEx.strDef( idInSection, "" );
        if( idInSection.length() > 0 )
            idInSection = "/" + idInSection;
        String linkPrefix = TALVOVAN_INNER_LINK_PREFIX;

        String rootInnerMinitelSignToBeReplaced = "__INNER_MINITEL__";
        boolean needReplaceMinitelSign = false;
        // The inner-app host is used only when forLoad is true; otherwise the default host is
        // returned even inside an inner app.
        if( forLoad && MarketAppInfo.isSomeInnerApp() ) {
            linkPrefix              = String.format("%s.i.portal.example", rootInnerMinitelSignToBeReplaced );
            needReplaceMinitelSign  = true;
        }

        if( needReplaceMinitelSign && rootInnerMinitelSignToBeReplaced.length() > 0 )
            linkPrefix = linkPrefix.replaceAll( rootInnerMinitelSignToBeReplaced, NClient.currentOrLastInnerRootElement() );

        // The host is followed by the section and then the optional "/id".
        return String.format( "https://%s/%s%s", linkPrefix, globalSection, idInSection );
    }

    /**
     * пример результата:
     * https://[префикс]/[:newserid:]/[feed|dialog|info|app]/message/123
     */
    public static String getTalvovanInnerLink( Element element, String minitelSection ) {
        return getTalvovanInnerLink( element, minitelSection, null );
    }

    /**
     * Passes forLoad=false, so the default host is used.
     */
    public static String getTalvovanInnerLink( Element element, String minitelSection, String singleElementIdLabel ) {
        return getTalvovanInnerLink( element, minitelSection, singleElementIdLabel, false );
    }

    /**
     * Returns null when the element is null, the section is not a minitel section, or the element
     * has no talvovan id. The result has the form prefix/talvovanId/section[/label].
     */
    public static String getTalvovanInnerLink( Element element, String minitelSection, String singleElementIdLabel, boolean forLoad ) {
        if( element == null )
            return null;
        if( !isParamValidMinitelSection( minitelSection ) )
            return null;
        String talvovanSerId = element.getTalvovanId();
        if( talvovanSerId == null )
            return null;

        // Same slash handling as for the global-section id; a label such as "message/123" becomes
        // "/message/123".
        singleElementIdLabel = StringEx.strDef( singleElementIdLabel, "" );
        if( singleElementIdLabel.length() > 0 )
            singleElementIdLabel = "/" + singleElementIdLabel;

        String linkPrefix = TALVOVAN_INNER_LINK_PREFIX;
        String rootInnerMinitelSignToBeReplaced = "__INNER_MINITEL__";
        boolean needReplaceMinitelSign = false;
        // As in the global-section builder, only forLoad switches an inner app to its own host.
        if( forLoad && MarketAppInfo.isSomeInnerApp() ) {
            linkPrefix              = String.format("%s.i.portal.example", rootInnerMinitelSignToBeReplaced );
            needReplaceMinitelSign  = true;
        }

        if( needReplaceMinitelSign && rootInnerMinitelSignToBeReplaced.length() > 0 )
            linkPrefix = linkPrefix.replaceAll( rootInnerMinitelSignToBeReplaced, NClient.currentOrLastInnerRootElement() );

        return String.format( "https://%s/%s/%s%s", linkPrefix, talvovanSerId, minitelSection, singleElementIdLabel );
    }

    /**
     * Accepts any path on a recognised host, including one whose sections did not match.
     */
    public static boolean isUrlValidTalvovanInnerLink( String linkToCheck ) {
        TalvovanInnerLinkParamsContainer params = getTalvovanInnerLinkParams( linkToCheck );

        return params != null && params.isMTalvovanUrl();
    }

    public static boolean isUrlValidTalvovanInnerLinkToMessages( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToMessages( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    /**
     * A valid element is required; the "dialog" section is read from elementSection, which only
     * case 2 sets, and only after a valid element.
     */
    public static boolean isUrlValidTalvovanInnerLinkToMessages( TalvovanInnerLinkParamsContainer params ) {
        boolean result = false;

        if( params == null || !params.isMTalvovanUrl() )
            return result;

        // An invalid element leaves result false, the value it started with.
        if( !params.isElementValid() )
            result = false;
        else {
            String elementSection = params.elementSection;

            result = elementSection != null && elementSection.equals( TALVOVAN_MINITEL_SECTION_MESSAGES );
        }

        return result;
    }

    public static boolean isUrlValidTalvovanInnerLinkToForum( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToForum( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    /**
     * Same checks as the messages variant, but for the "feed" section.
     */
    public static boolean isUrlValidTalvovanInnerLinkToForum( TalvovanInnerLinkParamsContainer params ) {
        boolean result = false;

        if( params == null || !params.isMTalvovanUrl() )
            return result;

        if( !params.isElementValid() )
            result = false;
        else {
            String elementSection = params.elementSection;

            result = elementSection != null && elementSection.equals( TALVOVAN_MINITEL_SECTION_FEED );
        }

        return result;
    }

    public static boolean isUrlValidTalvovanInnerLinkToInfo( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToInfo( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    /**
     * Same checks as the messages variant, but for the "info" section.
     */
    public static boolean isUrlValidTalvovanInnerLinkToInfo( TalvovanInnerLinkParamsContainer params ) {
        boolean result = false;

        if( params == null || !params.isMTalvovanUrl() )
            return result;

        if( !params.isElementValid() )
            result = false;
        else {
            String elementSection = params.elementSection;

            result = elementSection != null && elementSection.equals( TALVOVAN_MINITEL_SECTION_INFO );
        }

        return result;
    }

    public static boolean isUrlValidTalvovanInnerLinkToApp( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToApp( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    /**
     * Beyond the host, element and "app" section checks, the answer comes from
     * ForumPresentityHandler for this element's ids.
     */
    public static boolean isUrlValidTalvovanInnerLinkToApp( TalvovanInnerLinkParamsContainer params ) {
        if( params == null || !params.isMTalvovanUrl() )
            return false;

        if( !params.isElementValid() )
            return false;
        else {
            String elementSection = params.elementSection;

            boolean isAppActivityLink = elementSection != null && elementSection.equals( TALVOVAN_MINITEL_SECTION_APP );

            // The element id is passed before the category id.
            if( isAppActivityLink )
                return ForumPresentityHandler.isForumInPresentity( params.elementId, params.elementCatId );
            else
                return false;
        }
    }

    public static boolean isUrlValidTalvovanInnerLinkToContacts( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToContacts( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    /**
     * The global-section predicates here and below need only a recognised host and the matching
     * lowercased second segment.
     */
    public static boolean isUrlValidTalvovanInnerLinkToContacts( TalvovanInnerLinkParamsContainer params ) {
        return params != null && params.isMTalvovanUrl() && params.globalSection != null && params.globalSection.equals( TALVOVAN_GLOBAL_SECTION_CONTACTS );
    }

    public static boolean isUrlValidTalvovanInnerLinkToDialogs( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToDialogs( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    public static boolean isUrlValidTalvovanInnerLinkToDialogs( TalvovanInnerLinkParamsContainer params ) {
        return params != null && params.isMTalvovanUrl() && params.globalSection != null && params.globalSection.equals( TALVOVAN_GLOBAL_SECTION_DIALOGS );
    }

    public static boolean isUrlValidTalvovanInnerLinkToFeeds( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToFeeds( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    public static boolean isUrlValidTalvovanInnerLinkToFeeds( TalvovanInnerLinkParamsContainer params ) {
        return params != null && params.isMTalvovanUrl() && params.globalSection != null && params.globalSection.equals( TALVOVAN_GLOBAL_SECTION_FEEDS );
    }

    public static boolean isUrlValidTalvovanInnerLinkToApps( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToApps( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    public static boolean isUrlValidTalvovanInnerLinkToApps( TalvovanInnerLinkParamsContainer params ) {
        return params != null && params.isMTalvovanUrl() && params.globalSection != null && params.globalSection.equals( TALVOVAN_GLOBAL_SECTION_APPS );
    }

    public static boolean isUrlValidTalvovanInnerLinkToGlobalSettings( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToGlobalSettings( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    public static boolean isUrlValidTalvovanInnerLinkToGlobalSettings( TalvovanInnerLinkParamsContainer params ) {
        return params != null && params.isMTalvovanUrl() && params.globalSection != null && params.globalSection.equals( TALVOVAN_GLOBAL_SECTION_SETTINGS );
    }

    public static boolean isUrlValidTalvovanInnerLinkToGlobalSearch( String linkToCheck ) {
        return isUrlValidTalvovanInnerLinkToGlobalSearch( getTalvovanInnerLinkParams( linkToCheck ) );
    }

    public static boolean isUrlValidTalvovanInnerLinkToGlobalSearch( TalvovanInnerLinkParamsContainer params ) {
        return params != null && params.isMTalvovanUrl() && params.globalSection != null && params.globalSection.equals( TALVOVAN_GLOBAL_SECTION_SEARCH );
    }

}
