/*
 * Error texts for option parsing; the fields are not final, so package code can reassign them.
 */
package GardeZa;

/**
 * Messages for command-line option parsing.
 */
class CliMessages 
 {

  static String LONG_OPTION_MISSING = "The long option is missing.";
  static String OPTION_MISSING = "Either the long or short option is missing.";
  static String UNRECOGNIZED_OPTION = "Unrecognized option: {0}.";
  static String MISSING_ARGUMENT = "Missing argument for option: {0}.";

 }
