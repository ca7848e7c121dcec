/*
 * Single-method callback receiving a target page, a from-start flag and a grid page id.
 */
package model;

public interface EventListener
{
   void onEvent(int pageToGo, boolean fromStart, int gridPageId);
}
