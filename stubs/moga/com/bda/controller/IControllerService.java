/*
 * Stand-in for the Moga controller SDK, which no registry here serves. Its class name is the
 * action of the intent that finds the controller service on a device.
 */
package com.bda.controller;

public interface IControllerService {
}
