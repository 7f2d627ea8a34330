/*
 * Declares an empty type with no fields or methods, so its instances carry no data.
 */
package cn.evledor.gongyi.app.model;

public class Like {

}
