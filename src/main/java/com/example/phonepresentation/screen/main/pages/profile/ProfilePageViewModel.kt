package com.example.phonepresentation.screen.main.pages.profile

/**
 * File-private, so only code in this file can read this group id.
 */
private const val ADMIN_GROUP_ID =1
