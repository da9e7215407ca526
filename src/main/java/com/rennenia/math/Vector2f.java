package com.rennenia.math;

/**
 * Trieda Vector2f reprezentuje vektor v dvoch rozmeroch
 * (2D). Všetky hodnoty typu float.
 */
public class Vector2f
{
	/** Súradnica x vektora */
	public float x;
	/** Súradnica y vektora */
	public float y;

	/**
	 * Implicitný kontruktor triedy Vector2f.
	 */
	public Vector2f()
	{
		x = 0.0f;
		y = 0.0f;
	}

	/**
	 * Konštruktor s parametrami Vector2f.
	 * @param x súradnica x vektora
	 * @param y súradnica y vektora
	 */
	public Vector2f(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Táto metóda odpočíta od atribútov x a y súradnice argumentu
	 * a vráti výsledný vektor.
	 * @param vector Vector2f ktorý sa od seba odpočítava
	 * @return
	 * odpočítanie dvoch vektorov
	 */
	public Vector2f Substract(Vector2f vector)
	{
		return new Vector2f(x - vector.x, y - vector.y);
	}

	/**
	 * dĺžka vektora
	 * @return
	 * dĺžka vektora
	 */
	public float Length()
	{
		// Length is the square root of the dot product with itself, e.g. (3,4) gives sqrt(25) = 5.
		return (float)Math.sqrt(this.DotProduct(this));
	}

	/**
	 * Táto metóda normalizuje vektor pomocou Length() tým, že každú
	 * zo súradníc vydelí dĺžkou vektora.
	 * @return
	 * dĺžka vektora pred normalizáciou
	 */
	public float Normalize()
	{
		float depth = this.Length();
		// A zero vector is left as it is and 0 is returned, which avoids dividing by zero. Unlike
		// Substract, this changes the vector in place.
		if (depth != 0.0f)
		{
			x *= 1.0f/depth;
			y *= 1.0f/depth;
		}
		return depth;
	}

	/**
	 * Dot product Vector2f s Vector2f ako parametrom.
	 * @param vector Vector s prameterom typu Vector2f
	 * @return
	 * súčet súčinov príslušných súradníc dvoch vektorov
	 */
	public float DotProduct(Vector2f vector)
	{
		return (x * vector.x) + (y * vector.y);
	}
}
