/*
 * Mutable pair of a name and an integer count.
 */
package game;

class NamedCount {

	/* 数量名称 */
	public String name;

	/* 数量 */
	public int count;

	public NamedCount(String name,int count){	
		this.name = name;
		this.count = count;
	}

}
