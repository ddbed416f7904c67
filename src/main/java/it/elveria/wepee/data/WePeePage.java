/*
 * Holds a page's title and text as a pair that cannot be changed after construction. filterPage
 * produces a copy in which a null page, or a null title or text, becomes empty strings.
 */
package it.elveria.wepee.data;

public class WePeePage {
	private String title;
	private String text;
	
	@Override
	public String toString() {
		return "WePeePage [title=" + title + ", text=" + text + "]";
	}

	public WePeePage(String title, String text) {
		this.title = title;
		this.text = text;
	}

	public String getTitle() {
		return title;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Always returns a new object, never the argument; for example, a page with a null title and
	 * text "x" yields ("", "x").
	 */
	public static WePeePage filterPage(WePeePage page) {

		WePeePage wp;
		if (page==null) {
			wp = new WePeePage("","");
		}
		else {
			String title = page.getTitle();
            String text = page.getText();
            if (title==null) {
            	title = "";
            }
            if (text==null) {
            	text = "";
            }
			wp = new WePeePage(title,text);
		}	
		
		return wp;
	}
	
}
