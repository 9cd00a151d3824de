/* Stand-in for the MOGA controller SDK's motion event, which nothing here reads. */
package com.bda.controller;

public class MotionEvent {
}
