package fad.swingXt.filter;

/**
 * RolloverRenderer: marker interface for renderers that have
 *      rollover effects
 * 
 */
public interface RolloverRenderer
{

}
