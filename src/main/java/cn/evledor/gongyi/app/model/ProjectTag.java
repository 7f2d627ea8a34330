package cn.evledor.gongyi.app.model;

/**
 * Fields mirror the keys of the sample tag object below.
 */
public class ProjectTag {
	
//	{
//		"id": 1,
//		"name": "教育",
//		"icon": "ss",
//		"project_count": 1
//	}

	public int id;
	public String name;
	public String icon;
	public int project_count;

}
