package com.rennenia.math;

import java.util.ArrayList;

/**
 * Trieda Polygon v systéme. Polygon je definovaný
 * množinou vrcholov (cornerov) v jeho lokálnom
 * súradnicovom systéme.<br>
 * Test obsahu bodu predpokladá konvexný polygon.
 */
public class Polygon
{
	//
	// Statické deklarácie.
	//

	/** Identifikátor, ktorý dostane nasledujúci
	 * vytvorený Polygon.
	 */
	private static int nextId = 0;

	/** Referencia na zoznam všetkých dosiaľ
	 * definovaných Polygon-ov v aplikácií.
	 */
	public static ArrayList <Polygon> polygons
									  = new ArrayList <Polygon>();

	//
	// Premenné
	//

	/** Referencia na zoznam jednotlivých rohov
	 * Polygon-u. Pozície rohov sú v tomto zozname
	 * zadané v lokálnom súradnicovom systéme
	 * Polygon-u.
	 */
	private ArrayList <Vector2f> corners
							   = new ArrayList <Vector2f>();

	/** Jednoznačný identifikátor inštancie Polygon. */
	private int _id = Polygon.nextId;

	/** Implicitný konštruktor triedy Polygon.
	 */
	public Polygon()
	{
		// _id was already read from nextId by its field initializer before this body runs, so the
		// first Polygon gets id 0 and each later one the next number.
		Polygon.nextId++;
		// Vložiť tento Polygon do zoznamu všetkých
		// definovaných objektov v aplikácií.
		Polygon.polygons.add(this);
	}

	/**
	 * Príčina: Metóda AddCorner dostane po zavolaní
	 * 			súradnice x a y nového bodu v lokálnom
	 * 			súradnicovom systéme.<br>
	 * Efekt: Vytvorí nový objekt typu Vector2f, tento
	 * 		  nastaví na zadané parametre funkcie
	 * 		  a pridá tento Vector2f do zoznamu
	 * 		  corners.
	 * @param x - súradnica x vrcholu
	 * @param y - súradnica y vrcholu
	 */
	public void AddCorner(float x, float y)
	{
		corners.add(new Vector2f(x,y));
	}

	/**
	 * Príčina: Metóda ContainsPoint obdrží ako parametre súradnice
	 * 			x a y bodu v lokálnom súradnicovom systéme
	 * 			Polygon-u.<br>
	 * Efekt: Táto metóda vytvorí Vector2f reprezentujúci zadaný
	 * 		  bod a následne zavolá metódu ContainsPoint
	 * 		  s týmto novým Vector2f ako parametrom a
	 * 		  vráti výsledok tejto metódy.<br>
	 * @param x x-ová súradnica bodu, ktorý chceme skontrolovať
	 * @param y y-ová súradnica bodu, ktorý chceme skontrolovať
	 * @return
	 * logická hodnota, ktorá je true ak bod leží vo vnútri Polygon-u
	 */
	public boolean ContainsPoint(float x, float y)
	{
		return ContainsPoint(new Vector2f(x,y));
	}

	/**
	 * Príčina: Metóda dostáva ako svoj jediný paramater Vector
	 * 			reprezentujúci daný bod v lokálnom súradnicovom
	 * 			systéme Polygon-u.<br>
	 * Efekt: Táto metóda vypočíta pre každú stranu daného
	 * 		  polygonu jej kolmicu, premietne na ňu všetky rohy
	 * 		  aj bod (dot product) a ak projekcia bodu leží mimo
	 * 		  rozsahu projekcií rohov, vráti false.<br>
	 * @param point Bod ktorý chcem skontrolovať
	 * @return
	 * logická hodnota, ktorá je 'true' ak bod 'point' leží vo
	 * vnútri Polygon-u.
	 */
	public boolean ContainsPoint(Vector2f point)
	{
		// j starts at the last corner, so the first edge checked is the closing edge from the last
		// corner back to the first. With no corners the loop never runs and every point counts as
		// contained.
		int j = corners.size() - 1,i;
		float pointPos, polyMin, polyMax, tmp;
		Vector2f axis, corner1, corner2;
		for (i = 0; i < corners.size(); j=i++)
		{
			corner1 = corners.get(j);
			corner2 = corners.get(i);
			// The perpendicular is not normalized. Scaling it scales the point and corner
			// projections alike, so the comparison is unchanged. Example: edge (0,0)->(2,0) gives
			// axis (2,0) and perpendicular (0,2).
			axis = corner2.Substract(corner1);
			// Kolmica k aktuálnej strane
			axis = new Vector2f(-axis.y, axis.x);

			// Vypočíta dot product bodu a kolmice
			// aktuálnej strany (axis)
			pointPos = point.DotProduct(axis);

			// Inicializácia min a max hodnoty
			polyMin = corners.get(0).DotProduct(axis);
			polyMax = polyMin;

			// Zmena koeficientov polyMin a polyMax
			// podľa najmenšej/najväčšej hodnoty dot product
			// pri ostatných rohoch (corners)
			for (int i2 = 1; i2 < corners.size(); i2++)
			{
				corner1 = corners.get(i2);
				tmp = corner1.DotProduct(axis);
				// else-if is enough here: polyMin <= polyMax always holds, so one value cannot be
				// both below the minimum and above the maximum.
				if (tmp < polyMin)
				{
					polyMin = tmp;
				}
				else if (tmp > polyMax)
				{
					polyMax = tmp;
				}
			}

			// ak bod nemá v rozmedzí aktuálneho
			// polyMin < polyMax, potom nemôže by vo vnútri
			if ((pointPos < polyMin) || (pointPos > polyMax))
			{
				// A gap on any single axis proves the point is outside. A point exactly on an edge
				// still counts as inside because the comparisons are strict. This is a complete
				// test only for convex polygons.
				return false;
			}
		}
		// bod leží v rozmedzí pre všetky strany, teda je vo vnútri.
		return true;
	}
	
	/** 
	 * Getter k atribútu {@link #_id}
	 * @return {@link #_id}
	 */
	public int GetId()
	{
		return _id;
	}
}
