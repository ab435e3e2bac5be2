package nl.lorrazo;

import nl.jalsatia.social.GCMIntentServiceSocial;

/**
 * Living in this package makes the inherited MainActivity lookup resolve to
 * nl.lorrazo.MainActivity.
 */
public class GCMIntentService extends GCMIntentServiceSocial {
}
