/*
 * Pairs a list of Fund entries with a list of Wish entries. Each getter returns the same list
 * object its setter received.
 */
package cn.evledor.gongyi.app.model;

import java.util.List;

public class Welfare {

	private List<Fund> fund;
	private List<Wish> wish;

    public void setFund(List<Fund> fund) {
        this.fund = fund;
    }
    public List<Fund> getFund() {
        return fund;
    }

    public void setWish(List<Wish> wish) {
        this.wish = wish;
    }
    public List<Wish> getWish() {
        return wish;
    }

}
