package fad.swingXt;

/**
 * A component painted with an opacity from 0 (invisible) to 1 (opaque).
 */
public interface Transparency_support {

	float getAlpha();

	void setAlpha(float alpha);
}
