/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.brisaria.blackberry.app;

public final class Manifest {  
   public static final class permission {  
       public static final String C2D_MESSAGE="com.brisaria.blackberry.app.permission.C2D_MESSAGE";
      }  
   }
