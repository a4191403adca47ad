/*
 * Holds the data for one row of the global search list: either a history entry, possibly the
 * caption that opens the history block, or a search result with caption, sub caption, avatar link
 * and element and category ids, which GlobalSearchListAdapter renders.
 */
package ru.talvovan.saharprom.listadapters;

public class GlobalSearchItemClass
{
 /**
  * Read only for history rows; it doubles the caption padding and shrinks and greys the text.
  */
 public boolean isHistoryStartCaption = false;
 public boolean isHistoryResult = false;
 public String captionValue = "";
 public String subCaptionValue = "";
 public String avatarLinkValues = "";
 public int resultElId = 0;
 public int resultCatId = 0;
 public int searchType = 0;
 public int numberOfFound = 0;
 public String searchWord = "";

 public GlobalSearchItemClass(boolean isHistoryResult, boolean isHistoryStartCaption, String captionValue,
    String subCaptionValue, String avatarLinkValues, int resultElId, int resultCatId, int searchType,
    int numberOfFound, String searchWord) {
  this.isHistoryResult = isHistoryResult;
  this.isHistoryStartCaption = isHistoryStartCaption;  
  this.captionValue = captionValue;
  this.subCaptionValue = subCaptionValue;
  this.avatarLinkValues = avatarLinkValues;
  this.resultElId = resultElId;
  this.resultCatId = resultCatId;
  this.searchType = searchType;
  this.numberOfFound = numberOfFound;
  this.searchWord = searchWord;
 }    
}
