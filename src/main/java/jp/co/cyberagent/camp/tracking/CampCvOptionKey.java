package jp.co.cyberagent.camp.tracking;

/**
 * <h1>&lt;CV通知する時のオプション Key列挙&gt;</h1>
 * <ul>
 * <li>[概要]<br>
 * CV通知時に指定できるオプションのキーを定義するクラスです。</li>
 * </ul>
 */
public final class CampCvOptionKey {

	/**
	 * prc:<br>
	 * CVOptionに指定する商品の価格を表す<br>
	 */
	public static final String PRC = "prc";
	/**
	 * ex1:<br>
	 * 任意パラメータ１<br>
	 */
	public static final String EX1 = "ex1";
	/**
	 * ex2:<br>
	 * 任意パラメータ2<br>
	 */
	public static final String EX2 = "ex2";
	/**
	 * ex3:<br>
	 * 任意パラメータ3<br>
	 */
	public static final String EX3 = "ex3";
	/**
	 * ex4:<br>
	 * 任意パラメータ4<br>
	 */
	public static final String EX4 = "ex4";
	/**
	 * ex5:<br>
	 * 任意パラメータ5<br>
	 */
	public static final String EX5 = "ex5";
	/**
	 * ex6:<br>
	 * 任意パラメータ6<br>
	 */
	public static final String EX6 = "ex6";
	/**
	 * ex7:<br>
	 * 任意パラメータ7<br>
	 */
	public static final String EX7 = "ex7";
	/**
	 * ex8:<br>
	 * 任意パラメータ8<br>
	 */
	public static final String EX8 = "ex8";
	/**
	 * ex9:<br>
	 * 任意パラメータ9<br>
	 */
	public static final String EX9 = "ex9";
	/**
	 * ex10:<br>
	 * 任意パラメータ10<br>
	 */
	public static final String EX10 = "ex10";

	/**
	 * These eleven keys are the only option keys Conversion.generateCvUrl puts in the URL. A new
	 * key must be added there too. The private constructor prevents instances.
	 */
	private CampCvOptionKey(){}
}
