/*
 * Holds one division row with its caption and flags. For a root division the industry id is forced
 * to the division id, so (4, 9, caption, visible, true) gives industryId 4.
 */
package ru.talvovan.saharprom.pdo;

public class PDODivisionItemClass {
	
	public int divisionId;
	public int industryId;
	public String caption;
	public boolean isVisible;
	public boolean isRoot; 
	
	public PDODivisionItemClass(int divisionId, int industryId, String caption, boolean isVisible, boolean isRoot) {
		this.divisionId = divisionId;
		this.industryId = industryId;
		this.caption = caption;
		this.isVisible = isVisible;
		this.isRoot = isRoot; 
		if (isRoot) this.industryId = divisionId;
	}
	
}
