/*
 * Defines a catalog element base class with one small subclass per reference list, such as
 * currencies, units, regions and authors. Each subclass returns a fixed group key string. The base
 * class holds a string key for the element and a public nesting level. getCaption uses that level
 * to indent the name. getParentsNumber counts ancestors by walking getMainParent recursively while
 * the parent is itself a PDOElement. Callers must set key and level directly, because no
 * constructor shown sets them.
 */
package ru.talvovan.saharprom.pdo;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.ustr.StringEx;

public abstract class PDOElement extends Element {

	public PDOElement(int elementId, Catalog catalog) {
		super(elementId, catalog);

	}

	/**
	 * Each subclass returns a constant. Several constants do not match the class name: Author
	 * gives "author_id", Industry gives "industry_id", Region gives "location" and BoardType gives
	 * "type".
	 */
	public abstract String getGroupKey();
	
	protected String key;
	public void setKey(String k){
		key=k;
	}
	public String getKey(){
		return key;
	}
	
	/**
	 * Drives indentation in getCaption. With the default 0, the caption is the bare name.
	 */
	public int level=0;
	
	public String getKeyForServer(){
		// A null key returns null without touching the parser. Otherwise the key is passed through
		// StringEx.SimpleParse2.cutBefore with the marker "_dbl_".
		if (key==null)
			return null;
		else
			return new StringEx.SimpleParse2(key).cutBefore("_dbl_");
	}

	
	public String getCaption() {
		StringBuilder sb = new StringBuilder(getName());
		// Each pass inserts at the front, so the last pass adds the outermost marker. For level 2
		// and name "Oil", pass 0 gives "- Oil" and pass 1 gives " |- - Oil". A level of 0 or below
		// leaves the name unchanged.
		for (int i=0 ; i<level; i++){
			sb.insert(0, (i == level-1)?" |- " : "- ");
		}
		return sb.toString();
	}
	public int getParentsNumber(){
		int res = 0;
		Element e = getMainParent();
		// A parent counts once even when it is not a PDOElement. Recursion continues only through
		// PDOElement parents, so a plain Element ends the chain.
		if (e!=null){
			res++;
			if (e instanceof PDOElement){
				res+=((PDOElement)e).getParentsNumber();
			}
		}
			
		return res;
	}
	


	public static class Currency extends PDOElement{
		public String shortCaption;
		public Currency(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		
		@Override
		public String getGroupKey() {
			return "currency";
		}
	}

	public static class Unit extends PDOElement{
		public String shortCaption;
		public Unit(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		@Override
		public String getGroupKey() {
			return "unit";
		}
	}

	public static class UnitVolum extends PDOElement{
		public String shortCaption;
		public UnitVolum(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		@Override
		public String getGroupKey() {
			return "unit_volum";
		}
	}


	public static class Timelive extends PDOElement{
		public Timelive(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		@Override
		public String getGroupKey() {
			return "timelive";
		}
	}
	
	
	public static class Delivery extends PDOElement{
		public Delivery(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		@Override
		public String getGroupKey() {
			return "delivery";	
		}
	}

	public static class Availability extends PDOElement{
		public Availability(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		@Override
		public String getGroupKey() {
			return "availability";
		}
	}

	public static class SpecialOffer extends PDOElement{
		public SpecialOffer(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		@Override
		public String getGroupKey() {
			return "special_offer";
		}
	}

	public static class Payment extends PDOElement{
		public Payment(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		@Override
		public String getGroupKey() {
			return "payment";
		}
	}

	public static class Tax extends PDOElement{
		public Tax(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		
		@Override
		public String getGroupKey() {
			return "tax";
		}
	}
	
	public static class Author extends PDOElement{
		public int author_guid=0 ;
		public int cat_id = 0;
		/**
		 * The default 1 falls into the basic tier of getRightAsString and enables neither
		 * specialOfferAvailable nor autoPostAvailable.
		 */
		public int right = 1;
		public String phone = "";
		public int by_today_able = 0;
		public int allowed = 0;
		public int by_today = 0;
		

		public Author(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		
		public String getRightAsString(){
			String res = "Базовый";

			// Only 2, 3 and 4 have their own labels. Any other value, including 1, 0 or 5, keeps
			// the "Базовый" label set above.
			switch (right) {
			case 2:
				res = "Подписчик";
				break;
			case 3:
				res = "Золотой";
				break;
			case 4:
				res = "Платиновый";
				break;
			}
			
			return res;
		}
		public boolean specialOfferAvailable(){
			// The tiers are cumulative: 2 and above allow special offers, and 3 and above also
			// allow auto-posting.
			return right >= 2;
		}
		public boolean autoPostAvailable(){
			return right >= 3;
		}

		@Override
		public String getGroupKey() {
			return "author_id";
		}
	}
	
	public static class Industry extends PDOElement{
		public Industry(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		
		@Override
		public String getGroupKey() {
			return "industry_id";
		}
	}
	
	public static class Section extends PDOElement{
		public Section(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		
		public int industryId = 0;
		
		@Override
		public String getGroupKey() {
			return "section";
		}
	}

	public static class Region extends PDOElement{
		public String dataType;
		
		public Region(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		public String getDataType(){
			// Reads dataType through StringEx.strDef with "" as the fallback argument.
			return StringEx.strDef(dataType,"");
		}


		@Override
		public String getGroupKey() {
			return "location";
		}
	}

	public static class BoardType extends PDOElement{
		public BoardType(int elementId, Catalog catalog) {
			super(elementId, catalog);
		}
		
		@Override
		public String getGroupKey() {
			return "type";
		}
	}
	
}
