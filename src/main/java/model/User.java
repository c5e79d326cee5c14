package model;

import fad.app.ApplicationUser;

import ima.controller.IMA_managed_document;

/**
 * A user of the application as a managed document: ChangeUserElement loads one by its id and
 * makes it the current user; UserNode shows it.
 */
public class User extends IMA_managed_document implements ApplicationUser
{
}
