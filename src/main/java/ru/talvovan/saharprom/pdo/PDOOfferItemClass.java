/*
 * Holds one offer from a JSON object as a flat String-to-String map and reads fixed keys from it.
 * initFrom rebuilds the map. Most getters read one key and pass "" as the StringEx.strDef
 * fallback. getUnitPostfix and getSubtype take a PDOCatalog and look up its currency, unit and
 * board-type tables, using the stored string codes as keys. getReport and getHtml dump every
 * stored pair, in HashMap iteration order.
 */
package ru.talvovan.saharprom.pdo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class PDOOfferItemClass {
	private HashMap<String,String> values = new HashMap<String, String>();
	
	public PDOOfferItemClass(JSONObject jo){
		initFrom(jo);
	}
	
	public void initFrom(JSONObject jo){
		// Clearing first lets the same object be reused for a new offer without keeping stale
		// keys. A null JSON object leaves the map empty.
		values.clear();
		if (jo!=null){
			Iterator<String> keys = jo.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if (key!=null){
					try {
						values.put(key,JsonEx.getString(jo,key,""));
					} catch (Exception e){
						// A key that fails conversion is logged and skipped. The remaining keys
						// are still loaded.
						RVSLog.logExceptStackTrace(e);
						RVSLog.logError("PDOOffer","bad json for offer item key="+key);
					}
				}
			}

		}
	}
	public String getReport() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet())
		{
			sb.append(String.format("\"%s\"=%s",entry.getKey(),entry.getValue()));
			sb.append("|");
		}
		return sb.toString();
	}
	
	public String getOfferId(){
		return StringEx.strDef(values.get("id"), "");
	}
	public String getTitle(){
		return StringEx.strDef(values.get("title"), "");
	}
	public String getTime(){
		return StringEx.strDef(values.get("date"), "");
	}
	public String getUrl(){
		return StringEx.strDef(values.get("url"), "");
	}
	
	public String getOkrug(){
		return StringEx.strDef(values.get("okrug"), "");
	}
	public String getRegion(){
		return StringEx.strDef(values.get("region_title"), "");
	}
	public String getAuthor(){
		return StringEx.strDef(values.get("community"), "");
	}
	public String getAuthorId(){
		return StringEx.strDef(values.get("author_guid"), "");
	}
	public String getAuthorUrl(){
		return StringEx.strDef(values.get("author_url"), "");
	}
	

	
	public boolean hasPhotos(){
		// Checks only that a non-null value is stored under "photos", not what the value contains.
		return values.get("photos")!=null;
	}
	public boolean hasPrice(){
		// False for a missing, empty or exactly "0" value. "0.00" or "0,0" still count as a price
		// because the comparison is on the raw string.
		return values.get("price_value")!=null && values.get("price_value").length()>0 && !values.get("price_value").equals("0");
	}
	public String getPrice(){
		return StringEx.strDef(values.get("price_value"), "");
	}
	public String getUnitPostfix(PDOCatalog pdoCat){
		
		String cult = "";
		
		if (pdoCat!=null && pdoCat.currencies!=null && pdoCat.currencies.size()>0){
			String index = values.get("currency_i");
			// The code must parse to a number above 0. The -1 fallback and the value 0 both skip
			// the lookup, and the raw string is then used as the table key.
			if (index!=null && StringEx.strToInt(index, -1)>0) {
				PDOElement el2 = pdoCat.currencies.get(index);
				if (el2 instanceof PDOElement.Currency)  cult=((PDOElement.Currency)el2).shortCaption;
			}
		}
		
		// The unit is appended only after a non-empty currency was found. It is used only if the
		// found unit's own key equals the code. For example, currency "3" with shortCaption "USD"
		// and unit "5" with shortCaption "kg" give "USD/kg". A blank unit caption gives just
		// "USD".
		if (cult.length()>0 && pdoCat!=null && pdoCat.units!=null && pdoCat.units.size()>0){
			String index = values.get("unit_i");
			if (index!=null && StringEx.strToInt(index, -1)>0) {
				PDOElement el = pdoCat.units.get(index);
				if (el instanceof PDOElement.Unit){
					if (el.getKey().equals(index)){
						String shortCaption=((PDOElement.Unit)el).shortCaption;
						if (shortCaption.trim().length()>0){
							cult+="/"+shortCaption;
						}
					}
				}
			}
		}
		

		return cult;
	}
	
	public String getSubtype(PDOCatalog pdoCat){
		if (pdoCat!=null && pdoCat.boardTypes!=null && pdoCat.boardTypes.size()>0){
			String index = values.get("subtype");
			// Uses the same numeric gate as getUnitPostfix. A missing code or an unknown board
			// type yields "".
			if (index!=null && StringEx.strToInt(index, -1)>0) {
				PDOElement el = pdoCat.boardTypes.get(index);
				if (el!=null) return el.getName();
			}
		}
		return "";
	}
	
	public int getAuthorGuid(){
		// Yields -1, the fallback passed to strToInt, when author_guid is missing.
		return StringEx.strToInt(values.get("author_guid"),-1);
	}
	
	public boolean getIsVisible(){
		// Only the exact lowercase string "true" counts as visible. "True" or "1" do not.
		return StringEx.strDef(values.get("is_visible"),"").equals("true");
	}


	public String getHtml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html></head><body>");
		
		for (Map.Entry<String, String> entry : values.entrySet())
		{
			// A failure while formatting one entry is logged and that entry is left out. The other
			// entries still render.
			try {
				sb.append(String.format("%s = %s<br/>",entry.getKey(),entry.getValue()));
			} catch (Exception e){
				RVSLog.logError("offeritem",String.format("getHtml %s=%s", entry.getKey(), entry.getValue()), e);
			}
		}
		sb.append("</body></html>");

		return sb.toString();
	}
}
