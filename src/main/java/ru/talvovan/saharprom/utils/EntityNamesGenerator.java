/*
 * Builds display names for catalog elements in several forms: long (NAME_TYPE_0), short
 * (NAME_TYPE_1), with requisites (NAME_TYPE_2), and NAME_TYPE_3, which prefers a manual
 * "information" tag and otherwise acts as NAME_TYPE_2. getNameForElement is the hub: it reads tag
 * values from an element's content and picks an organization, participant or community branch by
 * catalog id. Those branches pass the values to the small per-kind formatters and call back into
 * getNameForElement for a parent organization, section or community. When a name comes out empty,
 * the element's ids are added to the shared static wrongInfoElems list under a lock on that list,
 * and a generic fallback is used. getWrongInfoElemsReport turns that list into text, and the
 * getNameN wrappers fix the name type with no context element.
 */
package ru.talvovan.saharprom.utils;

import java.util.ArrayList;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.InnerOrgElement;
import ru.talvovan.saharprom.catalog.RootAppElement;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Класс для вычисления всевозможных форм имени для объектов каталога
 */
public class EntityNamesGenerator
{
    public static final int NAME_TYPE_0 = 0;        // Max: длинная
    public static final int NAME_TYPE_1 = 1;        // Min: короткая
    public static final int NAME_TYPE_2 = 2;        // Unknown: с реквизитами
    /**
     * Only getNameForElement accepts this type. For organizations and communities it returns the
     * non-empty "information" tag as is, and otherwise it is turned into NAME_TYPE_2 before any
     * formatter runs.
     */
    public static final int NAME_TYPE_3 = 3;

	// элементы с неоднозначной информацией
	public static RVS.ID.List wrongInfoElems = new RVS.ID.List();

	/**
	 * отчет о проблемных данных в каталоге
	 * @return - строка отчета
	 */
	public static String getWrongInfoElemsReport()
	{
		// A list that is null or has no entries gives an empty report.
		if ((wrongInfoElems == null) || (wrongInfoElems.size() == 0))
			return "";

		StringBuilder sb = new StringBuilder();
		// Locks the same list object that getNameForElement locks when it adds an entry, so that
		// adding and iterating do not run at the same time.
		synchronized (wrongInfoElems) {
			for (RVS.ID elemID : wrongInfoElems)
			{
				// Null ids are skipped. Each other id becomes "serID:numID|" with a trailing
				// separator, so ids (1,42) and (4,7) give "1:42|4:7|".
				if (elemID != null)
					sb.append(String.format("%d:%d|", elemID.serID, elemID.numID));
			}
		}
		return sb.toString();
	}

    /**
     *
     * @param nameType - тип имени
     * @param pr_org_type - тип организации
     * @param pr_org_name_short - короткое имя (если есть)
     * @param pr_org_location - юридическое местопожение
     * @return - имя элемента
     */
    public static String getRussianOrgName(int nameType, int pr_org_type, String pr_org_name_short, String pr_org_location)
    {
        String sName = "";
        // Only types 0, 1 and 2 have a case, and any other value returns an empty string.
        // getNameForElement turns NAME_TYPE_3 into 2 before it calls here.
        switch (nameType)
        {
            case NAME_TYPE_0 :
                {
                    // Длинное имя
                    String sOrgTypeShort = getCompanyNameType(pr_org_type, NAME_TYPE_0);
                    // getCompanyNameType returns an empty string for codes 1, 12, 15 and 16 when a
                    // short form is asked for, so those organizations show only their short name.
                    if (sOrgTypeShort == null || sOrgTypeShort.length() == 0)
                    {
                        sName = StringEx.strDef(pr_org_name_short, "");
                        // юридическое местоположение не выводится
                    }
                    else
                    {
                        sName = StringEx.strDef(pr_org_name_short, "");

                        {
                            // needParenthesis is false for the same four codes that give an empty
                            // type word here. With a non-empty type word the quoted form is built,
                            // for example code 2 with short name "Alfa" gives ООО "Alfa".
                            boolean addParenthesis = needParenthesisForCompanyShortName(pr_org_type);
                            if (sName.length() > 0)
                            {
                                if (addParenthesis)
                                {
                                    sName = String.format("%s \"%s\"", new Object[] { sOrgTypeShort, sName });
                                }
                            }
                            else
                            {
                                // With no short name the type word stands alone, for example code
                                // 3 gives "АО", and an unlisted code such as -1 gives
                                // "Организация".
                                sName = sOrgTypeShort;
                            }
                        }
                    }
                }
                break;
            case NAME_TYPE_1 :
                {
                    sName = StringEx.strDef(pr_org_name_short, "");
                    String sOrgTypeShort = getCompanyNameType(pr_org_type, NAME_TYPE_1);
                    // The short form puts the type after the name, for example "Alfa, ООО". An
                    // empty short name leaves only the type word.
                    if ((sOrgTypeShort != null) && (sOrgTypeShort.length() > 0))
                    {
                        if (sName.length() > 0)
                            sName = String.format("%s, %s", new Object[] { sName, sOrgTypeShort });
                        else
                            sName = sOrgTypeShort;
                    }

                }
                break;
            // The requisites form is only the legal location tag value. It is empty when that tag
            // is missing, which sends getNameForElement to its fallback.
            case NAME_TYPE_2 :
                {
                    // юридическое местоположение
                    sName = StringEx.strDef(pr_org_location, "");
                }
                break;
        }

        return sName;
    }

    /**
     * Builds a foreign company's name, where the country plays the part that the legal form plays
     * for a Russian one. Types 0 and 2 always produce at least "Компания", so only the short form
     * can come out empty.
     */
    public static String getForeignOrgName(int nameType, String pr_org_country, String pr_org_name_short)
    {
        String sName = "";
        switch (nameType)
        {
            case NAME_TYPE_0 :
                // Длинное имя
                sName = "Компания";
                sName = sName + " " + StringEx.strDef(pr_org_name_short, "");
                // The trim drops the trailing space when the short name is empty, so the result is
                // just "Компания".
                sName = sName.trim();
                break;
            case NAME_TYPE_1 :
                // Короткое имя
                sName = StringEx.strDef(pr_org_name_short, "");
                break;
            case NAME_TYPE_2 :
                // с реквизитами
                sName = "Компания";
                pr_org_country = StringEx.strDef(pr_org_country, "");
                if (pr_org_country.length() > 0)
                    sName = sName + ", " + pr_org_country;
                break;

        }

        return sName;
    }

    /**
     * NAME_TYPE_0 is built from the other two forms by recursion, for example opt_name "Full" and
     * shortname "S" give "Full S". A missing opt_name leaves just "S" after the trim.
     * getNameForElement passes its fullName argument as opt_name.
     */
    public static String getCommunityName(int nameType, String shortname, String opt_name)
    {
        String sName = "";
        switch (nameType) {
            case NAME_TYPE_0 :
                // Длинное имя
				// в длинное имя добавляется краткое
                sName = getCommunityName(NAME_TYPE_2, shortname, opt_name) + " " + getCommunityName(NAME_TYPE_1, shortname, opt_name);
                sName = sName.trim();
                break;
            case NAME_TYPE_1 :
                // Короткое имя
                sName = StringEx.strDef(shortname, "");
                break;
            case NAME_TYPE_2 :
                // с реквизитами
                if ((opt_name != null) && (opt_name.length() > 0))
                    sName = opt_name;
                break;
        }

        return sName;
    }

    /**
     * Same scheme as getCommunityName, but the requisites part is the event type word. For
     * example, type 32 with short name "X" gives "Выставка X", and because getEventType never
     * returns an empty string, types 0 and 2 are never empty.
     */
    public static String getEventName(int nameType, int eventType, String shortName)
    {
        String sName = "";
        switch (nameType) {
            case NAME_TYPE_0 :
                // Длинное имя
                // в длинное имя отображается и тип и краткое имя (можно юзать только тип если краткого имени не существует)
                sName = getEventName(NAME_TYPE_2, eventType, shortName) + " " + getEventName(NAME_TYPE_1, eventType, shortName);
                sName = sName.trim();
                break;
            case NAME_TYPE_1 :
                // Короткое имя
                sName = StringEx.strDef(shortName, "");
                break;
            case NAME_TYPE_2 :
                // с реквизитами
                sName = getEventType(eventType);
                break;
        }

        return sName;
    }

    /**
     * Only types 1 and 2 have a case, so NAME_TYPE_0 returns an empty string. In getNameForElement
     * that empty result sends a community inside an organization to the fallback.
     */
    public static String getNameForGroupInOrg(String shortName, String group_in_org_type, String orgLongName, int nameType)
    {
        String sName = "";
        switch (nameType) {
            case NAME_TYPE_1 :
                // Короткое имя
                sName = StringEx.strDef(shortName, "");
                break;
            case NAME_TYPE_2 :
                // с реквизитами

                sName = StringEx.strDef(group_in_org_type, "") + " " + StringEx.strDef(orgLongName, "");
                // The trim removes the joining space when either part is empty, for example an
                // empty group type leaves only the organization's long name.
                sName = sName.trim();
                break;
        }

        return sName;
    }

    /**
     * Same shape as getNameForGroupInOrg, where elementName is the "Группа" or "Приложение" word
     * chosen by the caller and commName is the parent community's short name. NAME_TYPE_0 again
     * has no case and returns an empty string.
     */
    public static String getNameForGroupInCommunity(String shortName, String elementName, String commName, int nameType)
    {
        String sName = "";
        switch (nameType) {
            case NAME_TYPE_1 :
                // Короткое имя
                sName = StringEx.strDef(shortName, "");
                sName = sName.trim();
                break;
            case NAME_TYPE_2 :
                // с реквизитами
                sName = StringEx.strDef(elementName, "") + " " + StringEx.strDef(commName, "");
                sName = sName.trim();
                break;
        }

        return sName;
    }

    /**
     * Result of getNameForElement: the text, the element the text actually describes (the element
     * itself, its organization, its section or its parent community), and whether a fallback was
     * used.
     */
    public static class EntityNameInfo
    {
        public String entityName; // имя
        public Element elementForName; // элемент, которому принадлежит это имя
        public boolean isDefaultName; // признак того, что имя вычислено неполностью (для точного отображения в иконке)

        public EntityNameInfo(String name, Element element, boolean isDefault)
        {
            setEntityName(name);
            setElementForName(element);
            setIsDefaultName(isDefault);
        }

        public void setEntityName(String name)
        {
            entityName = name;
        }

        public void setElementForName(Element element)
        {
            elementForName = element;
        }

        public void setIsDefaultName(boolean bIsDefault)
        {
            isDefaultName = bIsDefault;
        }
    }

    /**
     * opt_element is a context element (the viewer's organization for participants, the parent for
     * communities). fullName is used only as a community's full name. cat_id 1 is handled as
     * organizations, 2 as participants, 4 as communities, and every other catalog goes straight to
     * the fallback.
     */
    public static EntityNameInfo getNameForElement(Element element, int nameType, Element opt_element, String fullName)
    {
        // Starts as an empty default name owned by the element itself. A null element or any early
        // return below hands back this object with isDefaultName still true.
        EntityNameInfo entityInfo = new EntityNameInfo("", element, true);
        if (element == null)
            return entityInfo;

        int cat_id = element.getCatId();
        int elem_id = element.getId();
        // An element recognised as an organization by catalog or content is handled by the
        // organization branch. elem_id is read first, but any report entry records the overridden
        // cat_id of 1.
        if (element.isOrgByCatOrContent())
        	cat_id = 1;

        boolean bElementFound = true;
        if (nameType == NAME_TYPE_3)
        {
        	if (cat_id == 1 || cat_id == 4)
        	{
        		// A manual name returned here keeps isDefaultName true and the original element,
        		// and it is never checked against wrongInfoElems.
        		String sManualInfo = element.getTagValueFromContent("information", null);
        		if (!StringEx.strIsEmpty(sManualInfo))
        		{
        			entityInfo.setEntityName(sManualInfo);
        			return entityInfo;
        		}
        	}
            // Every other case of NAME_TYPE_3 continues as the requisites form, so the later
            // checks for NAME_TYPE_3 see 2.
            nameType = NAME_TYPE_2;
        }

        String sName = "";
        int org_type = 0;
        Element element_org = null;
        switch (cat_id) {
            case 1 :		// ==================== ОРГАНИЗАЦИИ
                {
                    element_org = element;
                    // Negative ids give an empty name and so take the fallback path.
                    if (element.getId() < 0)
                    {
                        sName = "";
                    }
                    else {
                        String pr_org_foreign =  element.getTagValueFromContent("org_foreign", "");
                        // The org_foreign tag marks a foreign company when its value is "1" or
                        // "true", compared in lower case.
                        boolean bForeignOrg = (pr_org_foreign != null && pr_org_foreign.toLowerCase().equals("1")) ||  (pr_org_foreign.toLowerCase().equals("true"));

                        String pr_org_name_short = element.getTagValueFromContent("company_name_short", "");
                        if (bForeignOrg)
                        {
                            String pr_org_country = element.getTagValueFromContent("org_country_name", "");
                            sName = getForeignOrgName(nameType, pr_org_country, pr_org_name_short);
                        }
                        else
                        {
                            String pr_org_location = element.getTagValueFromContent("org_location", "");
                            // A missing or non-numeric company_type becomes -1, which
                            // getCompanyNameType maps to the generic "Организация".
                            org_type = StringEx.strToInt(element.getTagValueFromContent("company_type", ""), -1);
                            sName = getRussianOrgName(nameType, org_type, pr_org_name_short, pr_org_location);
                        }
                    }
                }
                break;

            case 2  : {		// ==================== УЧАСТНИКИ
                    // The cast assumes every element with catalog id 2 is a User. For types 0 and
                    // 1 the name belongs to the participant.
                    User user = (User)element;
                    if (nameType == NAME_TYPE_0)
                    {
                        sName = user.fio;
                        element_org = element;
                    }
                    else if (nameType == NAME_TYPE_1)
                    {
                        // The short form is "lastName firstName", or just the last name when the
                        // first name is empty. An empty fio or last name leads to
                        // element.getName() in the fallback.
                        sName = user.lastName;
                        if (user.firstName.length() > 0)
                            sName = sName + " " + user.firstName;
                        element_org = element;
                    }
                    else if (nameType == NAME_TYPE_2 || nameType == NAME_TYPE_3)
                    {
                        // In the requisites form a participant is described by where they work.
                        // Inside the current user's organization that is their section and
                        // position, and elsewhere it is their main organization.
                        if (Element.elementInCurrentUserOrg(element, opt_element))
                        {
                            Element mainSection = ((User)element).mainSection;
                            String mainSectionDescription = null;
							//  отображаем группу и позицию
                            boolean bNeedDisplayExtendedInfo = MarketAppInfo.isRVSCenterOneOrg()  || MarketAppInfo.isInnerOrgApp();
                            if (bNeedDisplayExtendedInfo)
                            {
								// в тексте данной строки выводим через запятую группу и позицию
                                if (mainSection != null)
								{
									mainSectionDescription = EntityNamesGenerator.getName0ForElement(mainSection).entityName;
								}

								// The tag context for the position comes from the
								// inner-organization info in the one-organization center mode and
								// from the root element info otherwise.
								String sUserPosition = user.getUserPositionIfAvailable(MarketAppInfo.isRVSCenterOneOrg() ? NClient.getCurrentUserInnerOrgInfoForTag() : NClient.getCurrentUserRootElementInfoForTag() );

								StringBuilder sbDesc = new StringBuilder();
								if (!StringEx.isStringEmpty(mainSectionDescription))
									sbDesc.append(mainSectionDescription);

								if (!StringEx.isStringEmpty(sUserPosition))
								{
									if (sbDesc.length() > 0)
										sbDesc.append(", ");
									sbDesc.append(sUserPosition);
								}

								if (sbDesc.length() > 0)
								{
									// The result is the two parts joined by a comma, such as
									// "Sales, Manager", and it is owned by the main section. The
									// break leaves the whole catalog switch, not just this if.
									sName = sbDesc.toString();
									element_org = mainSection;
									break;
								}
                            }
							
							// без группы и позиции
                            Element element_org_real = NClient.getCurrentUserMainOrgElementNonDef();
                            // Without a main organization for the current user, an empty name is
                            // returned at once, so the element is not recorded in wrongInfoElems.
                            if (element_org_real == null)
                            {
                                entityInfo.setEntityName("");
                                return entityInfo;
                            }
                            else {
                                element_org = element_org_real;
                            }

                            sName = getName0ForElement(element_org).entityName;
                        }
                        else
                        {
                            // The participant's own main organization wins over the context
                            // element. A missing one or User.defOrg returns empty at once, again
                            // without being recorded.
                            Element mainOrgElement = ((User)element).getMainOrg();
                            element_org = opt_element;
                            if (mainOrgElement != null)
                                element_org = mainOrgElement;

                            if ((element_org == null) || element_org.equals(User.defOrg))
                            {
                                entityInfo.setEntityName("");
                                return entityInfo;
                            }

                            sName = getName0ForElement(element_org).entityName;
                        }
                    }
                }
                break;

            case 4  : {		// ==================== СООБЩЕСТВА
                sName = "";

                // When no context element is given, a community takes its parent from the first
                // element parsed from the talvovan_parent_group tag. If that gives nothing, it falls
                // back to getMainParent. An empty or unresolvable tag leaves opt_element null so
                // the main parent is tried.
                if (opt_element == null)
                {
                    String parent_group_id = element.getTagValueFromContent("talvovan_parent_group", "");
                    if (parent_group_id.length() > 0)
                    {
                        ArrayList<Element> elements = new ArrayList<Element>();
                        // Only the first parsed element is used as the parent when the tag lists
                        // several.
                        int count = Container.ensureElementsFillFromStr(elements, parent_group_id, 4);
                        if (count > 0 && elements.size() > 0)
                        {
                            opt_element = elements.get(0);
                        }
                        else {
                            opt_element = null;
                        }
                    }

                    if (opt_element == null)
                    {
                        opt_element = element.getMainParent();
                    }
                }

                String group_short_name = element.getTagValueFromContent("group_name_short", "");

                // By default the name belongs to the parent. The branches below give it back to
                // the community where the name describes the community itself.
                element_org = opt_element;
                if (opt_element == null)
                {
                    // A community with no parent gets getCommunityName from its short name and the
                    // fullName argument.
                    sName = getCommunityName(nameType, group_short_name, fullName);
                    element_org = element;
                }
                else
                {
                    int catid = opt_element.getCatId();
                    boolean bInnerOrg = false;
                    // The parent counts as an organization when, in the one-organization center
                    // mode, it is the inner-organization element and that element is an
                    // organization, or when, in an inner-organization app, it is the root app
                    // element and that element is an organization.
                    if (MarketAppInfo.isRVSCenterOneOrg())
                    {
                        bInnerOrg = InnerOrgElement.isElementInnerOrg(opt_element);
                        if (bInnerOrg)
                        {
                            bInnerOrg = InnerOrgElement.innerOrgElementIsOrg();
                        }
                    }
                    else if (MarketAppInfo.isInnerOrgApp())
                    {
                        bInnerOrg = RootAppElement.isElementRootAppElement(opt_element);
                        if (bInnerOrg)
                            bInnerOrg = RootAppElement.isRootAppElementOrg();
                    }

                    if (bInnerOrg)
                        catid = 1;

                    if (catid == 1)
                    {
                        // группа в организации
                        String group_in_org_type = element.getTagValueFromContent("group_in_org_type", "");
                        // The parent's long name comes from a recursive call with no context and
                        // no full name.
                        String orgLongName = getNameForElement(opt_element, NAME_TYPE_0, null, null).entityName;
                        sName = getNameForGroupInOrg(group_short_name, group_in_org_type, orgLongName, nameType);
                        // For the requisites form, such as "Отдел Alfa", the result stays owned by
                        // the parent organization, and for other forms by the community.
                        if (nameType != NAME_TYPE_2)
                            element_org = element;
                    }
                    else
                    {
                        // Apps and groups differ only in the leading word of the requisites form,
                        // for example "Группа ParentShort", where the parent's short name is again
                        // found by recursion.
                        boolean bElementIsApp = Element.isElementApp(element);
                        String sElementType = bElementIsApp ? "Приложение" :  "Группа";
                        String sCommName = getNameForElement(opt_element, NAME_TYPE_1, null, null).entityName;
                        sName = getNameForGroupInCommunity(group_short_name, sElementType, sCommName, nameType);

                        if (nameType != NAME_TYPE_2)
                            element_org = element;
                    }
                }
            }
            break;

            // Unlisted catalogs leave sName empty, so they are always recorded and given the
            // generic fallback.
            default :
                bElementFound = false;
                break;
        }

        // Any empty result counts as missing data. Its catalog id and element id are recorded, and
        // the owning element stays the original one.
        if (sName == null || sName.length() == 0)
        {
            bElementFound = false;

            // Locks on the shared list, as getWrongInfoElemsReport does while it iterates.
            synchronized (wrongInfoElems) {
                wrongInfoElems.add(cat_id, elem_id);
            }

            switch (nameType)
            {
                // For the long and short forms, a participant always falls back to
                // element.getName(), while other elements give an empty string when isUnknown() is
                // true.
                case NAME_TYPE_0  : {
                    if (cat_id == 2)
                        sName = element.getName();
                    else
                        sName = element.isUnknown() ? "" : element.getName();

                    break;
                }

                case NAME_TYPE_1  : {
					if (cat_id == 2)
						sName = element.getName();
                   	else
						sName = element.isUnknown() ? "" : element.getName();
					
                    break;
                }

                // The requisites forms fall back to a generic word for catalogs 1, 4 and 9. Any
                // other catalog keeps the empty string.
                case NAME_TYPE_2 :
                case NAME_TYPE_3 : {
                    switch (cat_id)
                    {
                        case 1 :			// ==================== ОРГАНИЗАЦИИ
						{
                            sName = "Организация";
                            break;
						}
                        case 4 :			// ==================== СООБЩЕСТВА
						{
                            sName = "Сообщество";
                            break;
						}
                        case 9 :			// ==================== ФОРУМ
						{
                            sName = "Форум";
                            break;
						}
                    }
                    break;
                }
            } // switch
        }
        else
        {
            // имя вычислено - оно принадлежит найденному элементу
            element = element_org;
        }

        // In the computed case the element was just replaced by element_org, so callers can show
        // the organization, section or parent that the text really describes.
        entityInfo.setEntityName(sName);
        entityInfo.setElementForName(element);
        // isDefaultName is true exactly when the fallback path ran or the catalog was unlisted.
        entityInfo.setIsDefaultName(!bElementFound);
        return entityInfo;
    }

    /**
     * This shortcut asks for the long form with no context, and the participant branch also uses
     * it for sections and organizations.
     */
    public static EntityNameInfo getName0ForElement(Element element)
    {
        return getNameForElement(element, NAME_TYPE_0, null, null);
    }

    public static String getName0ForElementNameOnly(Element element)
    {
        return getNameForElement(element, NAME_TYPE_0, null, null).entityName;
    }

    public static EntityNameInfo getName1ForElement(Element element)
    {
        return getNameForElement(element, NAME_TYPE_1, null, null);
    }

    public static String getName1ForElementNameOnly(Element element)
    {
        return getNameForElement(element, NAME_TYPE_1, null, null).entityName;
    }

    public static EntityNameInfo getName2ForElement(Element element)
    {
        return getNameForElement(element, NAME_TYPE_2, null, null);
    }

    public static String getName2ForElementNameOnly(Element element)
    {
        return getNameForElement(element, NAME_TYPE_2, null, null).entityName;
    }

    /**
     * Passing a bare null as the second argument of getName2ForElement does not compile, because
     * both this overload and the Element overload accept it. The null has to be cast to String or
     * Element.
     */
    public static EntityNameInfo getName2ForElement(Element element, String fullName)
    {
        return getNameForElement(element, NAME_TYPE_2, null, fullName);
    }

    public static EntityNameInfo getName2ForElement(Element element, Element optElement)
    {
        return getNameForElement(element, NAME_TYPE_2, optElement, null);
    }

    public static EntityNameInfo getName2ForElement(Element element, Element optElement, String fullName)
    {
        return getNameForElement(element, NAME_TYPE_2, optElement, fullName);
    }

    public static EntityNameInfo getName3ForElement(Element element)
    {
        return getNameForElement(element, NAME_TYPE_3, null, null);
    }

    public static String getName3ForElementNameOnly(Element element)
    {
        return getNameForElement(element, NAME_TYPE_3, null, null).entityName;
    }

    public static EntityNameInfo getName3ForElement(Element element, String fullName)
    {
        return getNameForElement(element, NAME_TYPE_3, null, fullName);
    }

    public static EntityNameInfo getName3ForElement(Element element, Element optElement, String fullName)
    {
        return getNameForElement(element, NAME_TYPE_3, optElement, fullName);
    }

    public static String getName3ForElementNameOnly(Element element, Element optElement, String fullName)
    {
        return getNameForElement(element, NAME_TYPE_3, optElement, fullName).entityName;
    }

    /**
     *  функция вычисления второй строки в окне контактов
     *
     * @param element
     * @return - требуемая строка имени для отображения
     */
    public static String getNameForSecondStringInContacts(Element element)
    {
        // In the inner-organization, inner-community and one-organization modes, the second line
        // is the participant's main section long name. It is empty for non-participants or when
        // there is no section. In other modes it is the requisites form.
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp())
		{
			// возвращаем группу
			if (element != null && element instanceof User)
			{
				Element mainSection = ((User)element).mainSection;
				if (mainSection != null)
					return EntityNamesGenerator.getName0ForElement(mainSection).entityName;
			}
			
			return "";
	
        }
        else
		{
            return getName2ForElement(element).entityName;
		}
    }

    public static String getCompanyNameType(int org_type, int nameType)
    {
        String sRes = "";

        // Codes 1, 12, 15 and 16 return their word only for the requisites forms, and an empty
        // string when a long or short form is asked for.
        boolean bNeedShortName = (nameType == NAME_TYPE_0 || nameType == NAME_TYPE_1);
        switch (org_type)
        {
            case 1  :  		if (!bNeedShortName) sRes = "ИП"; break;
            case 2  :		sRes = "ООО"; break;
            case 3  : 		sRes = "АО"; break;
            case 4  :		sRes = "ЗАО"; break;
            case 5  : 		sRes = "ПАО"; break;
            case 6  :		sRes = "ГУП"; break;
            case 7  :		sRes = "ФГУП"; break;
            case 8  :		sRes = "ГОУ"; break;
            case 9  :		sRes = "Филиал"; break;
            case 10 :		sRes = "Представительство"; break;
            case 12 :		if (!bNeedShortName) sRes = "ГКФХ"; break;
            case 13 :		sRes = "КФХ"; break;
            case 14 :		sRes = "ОАО"; break;
            case 15 :		if (!bNeedShortName) sRes = "Адвокат"; break;
            case 16 :		if (!bNeedShortName) sRes = "Нотариус"; break;
            // Code 11 and any other unlisted value, including the -1 used for a missing
            // company_type, give the generic word.
            default :		sRes = "Организация";
        }

        return sRes;
    }

    public static String getEventType(int nType)
    {
        String sEventType = "";
        switch (nType)
        {
            case 30 : sEventType = "Встреча"; break;
            case 31 : sEventType = "Собрание"; break;
            case 32 : sEventType = "Выставка"; break;
            case 33 : sEventType = "Конференция"; break;
            case 34 : sEventType = "Деловое мероприятие"; break;
            case 35 : sEventType = "Образовательное мероприятие"; break;
            case 36 : sEventType = "Развлекательное мероприятие"; break;
            case 37 : sEventType = "Спортивное мероприятие"; break;
            case 38 : sEventType = "Культурное мероприятие"; break;
            case 40 : sEventType = "Форум"; break;

            // Code 39 and any code outside 30 to 38 and 40 give the generic word, so the result is
            // never empty.
            default : sEventType = "Мероприятие"; break;
        }

        return sEventType;
    }

    /**
     * These four codes are the ones whose type word getCompanyNameType leaves empty for long and
     * short names, so their names are shown without a quoted legal-form prefix.
     */
    public static boolean needParenthesisForCompanyShortName(int org_type)
    {
        switch (org_type)
        {
            case 1  : // ИП
            case 12 : // ГКФХ
            case 15 : // Адвокат
            case 16 : // Нотариус
                return false;
        }

        return true;
    }


}
