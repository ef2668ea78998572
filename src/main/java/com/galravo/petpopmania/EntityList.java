/*
 * A plain list of Pattern objects, with no behaviour beyond what ArrayList gives.
 */
package com.galravo.petpopmania;

import java.util.ArrayList;

public class EntityList extends ArrayList<Pattern>
{	
}
