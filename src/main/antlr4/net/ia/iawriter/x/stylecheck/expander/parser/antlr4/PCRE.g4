/*
 * PCRE: the regular-expression subset the style check expander reads (PatternVisitor builds its
 * Node tree from this parse tree). Literals, escapes, character classes and ranges, groups
 * (capturing, named, non-capturing, atomic, lookaround, comments, option flags), alternation,
 * quantifiers (greedy, lazy, possessive), anchors and back references.
 *
 * The package comes from this file's directory (the antlr4 maven plugin passes it as -package).
 * A syntax error aborts the parse with an exception, so a malformed pattern expands to nothing.
 */
grammar PCRE;

@lexer::members {
    /** True between the '[' that opens a character class and the ']' that closes it. */
    private boolean inClass = false;
    /** Index of the first character after the '[' that opened the current character class. */
    private int classStart = -1;

    /** True at the first member of a class, where ']' is a literal: "[]a]" or "[^]a]". */
    private boolean atClassStart() {
        int index = _input.index();
        return inClass && (index == classStart || (index == classStart + 1 && _input.LA(-1) == '^'));
    }
}

parse
@init { setErrorHandler(new BailErrorStrategy()); }
 : alternation EOF
 ;

alternation
 : expr ( Pipe expr )*
 ;

expr
 : element*
 ;

element
 : atom quantifier?
 ;

quantifier
 : QuestionMark quantifier_type                                 # zeroOrOne
 | Plus quantifier_type                                         # oneOrMore
 | Star quantifier_type                                         # zeroOrMore
 | OpenBrace number CloseBrace quantifier_type                  # exactlyN
 | OpenBrace number Comma CloseBrace quantifier_type            # nOrMore
 | OpenBrace number Comma number CloseBrace quantifier_type     # nToM
 ;

// lazy (a+?), possessive (a++) or greedy (a+)
quantifier_type
 : QuestionMark
 | Plus
 |
 ;

atom
 : shared_literal
 | character_class
 | capture
 | non_capture
 | backreference
 | shared_atom
 | Dot
 | Caret
 | EndOfSubjectOrLine
 | StartOfSubject
 | EndOfSubjectOrLineEndOfSubject
 | EndOfSubject
 | PreviousMatchInSubject
 | WordBoundary
 | NonWordBoundary
 | ResetStartMatch
 ;

// (a) (?<name>a) (?'name'a) (?P<name>a)
capture
 : OpenParen alternation CloseParen
 | OpenParen QuestionMark LessThan name GreaterThan alternation CloseParen
 | OpenParen QuestionMark SingleQuote name SingleQuote alternation CloseParen
 | OpenParen QuestionMark {_input.LT(1).getText().equals("P")}? AsciiLetter LessThan name GreaterThan alternation CloseParen
 ;

// (?:a) (?>a) (?|a) (?i-s:a) (?i) (?#comment) and lookarounds
non_capture
 : OpenParen QuestionMark Colon alternation CloseParen
 | OpenParen QuestionMark GreaterThan alternation CloseParen
 | OpenParen QuestionMark Pipe alternation CloseParen
 | OpenParen QuestionMark option_flags Colon alternation CloseParen
 | OpenParen QuestionMark option_flags CloseParen
 | comment
 | look_around
 ;

comment
 : Comment
 ;

// (?=a) (?!a) (?<=a) (?<!a)
look_around
 : OpenParen QuestionMark Equals alternation CloseParen
 | OpenParen QuestionMark Exclamation alternation CloseParen
 | OpenParen QuestionMark LessThan Equals alternation CloseParen
 | OpenParen QuestionMark LessThan Exclamation alternation CloseParen
 ;

option_flags
 : AsciiLetter+ ( Hyphen AsciiLetter* )?
 | Hyphen AsciiLetter+
 | Caret AsciiLetter*
 ;

// \k<name> \k'name' \k{name} \g{name} (?P=name) and the numbered forms
backreference
 : backreference_or_octal
 | BackslashK LessThan name GreaterThan
 | BackslashK SingleQuote name SingleQuote
 | BackslashK OpenBrace name CloseBrace
 | BackslashG OpenBrace name CloseBrace
 | OpenParen QuestionMark {_input.LT(1).getText().equals("P")}? AsciiLetter Equals name CloseParen
 ;

// \1 .. \9, \g1, \g{1}, \k1, \k<1> and the relative \g-1, \g{-1}, \k-1, \k<-1>. A backslash
// and digits that read as an octal escape (\0, \012, \101) are an octal_char instead:
// shared_literal comes first in atom.
backreference_or_octal
 : Backslash digit
 | BackslashG Hyphen? digit
 | BackslashG OpenBrace Hyphen? digit CloseBrace
 | BackslashK Hyphen? digit
 | BackslashK LessThan Hyphen? digit GreaterThan
 ;

// [abc] [^a-z] []a] [a\]-]
character_class
 : OpenBracket Caret? cc_atom+ CloseBracket
 ;

cc_atom
 : cc_literal Hyphen cc_literal
 | cc_literal
 | shared_atom
 ;

// Inside a class every character but '\\' and a closing ']' stands for itself.
cc_literal
 : LiteralCloseBracket
 | Quoted
 | BellChar
 | EscapeChar
 | FormFeed
 | NewLine
 | CarriageReturn
 | Tab
 | HexChar
 | ControlChar
 | digit
 | AsciiLetter
 | OtherChar
 | Hyphen
 | Caret
 | EndOfSubjectOrLine
 | Dot
 | Pipe
 | Star
 | Plus
 | QuestionMark
 | OpenParen
 | CloseParen
 | OpenBracket
 | OpenBrace
 | CloseBrace
 | Comma
 | LessThan
 | GreaterThan
 | SingleQuote
 | Colon
 | Equals
 | Exclamation
 | Hash
 | Underscore
 ;

shared_literal
 : octal_char
 | letter
 | digit
 | Quoted
 | BellChar
 | EscapeChar
 | FormFeed
 | NewLine
 | CarriageReturn
 | Tab
 | HexChar
 | ControlChar
 ;

// a character standing for itself outside a class ('{' only where it starts no quantifier)
letter
 : AsciiLetter
 | Underscore
 | Comma
 | Hyphen
 | LessThan
 | GreaterThan
 | SingleQuote
 | Colon
 | Equals
 | Exclamation
 | Hash
 | CloseBracket
 | OpenBrace
 | CloseBrace
 | OtherChar
 ;

// \0 \07 \012 \101 \377
octal_char
 : Backslash D0 octal_digit? octal_digit?
 | Backslash ( D1 | D2 | D3 ) octal_digit octal_digit?
 | Backslash ( D4 | D5 | D6 | D7 ) octal_digit
 ;

shared_atom
 : DecimalDigit
 | NotDecimalDigit
 | WhiteSpace
 | NotWhiteSpace
 | WordChar
 | NotWordChar
 | HorizontalWhiteSpace
 | NotHorizontalWhiteSpace
 | VerticalWhiteSpace
 | NotVerticalWhiteSpace
 | NewLineSequence
 | NotNewLine
 | ExtendedUnicodeChar
 | OneDataUnit
 | CharWithProperty
 ;

name
 : ( AsciiLetter | Underscore ) ( AsciiLetter | Underscore | digit )*
 ;

number
 : digit+
 ;

digit
 : D0 | D1 | D2 | D3 | D4 | D5 | D6 | D7 | D8 | D9
 ;

octal_digit
 : D0 | D1 | D2 | D3 | D4 | D5 | D6 | D7
 ;

// Lexer, outside character classes

Quoted : '\\' NonAlphaNumeric;
Comment : {!inClass}? '(?#' ~')'* ')';

BellChar : '\\a';
EscapeChar : '\\e';
FormFeed : '\\f';
NewLine : '\\n';
CarriageReturn : '\\r';
Tab : '\\t';
HexChar : '\\x' ( HexDigit HexDigit | '{' HexDigit+ '}' );
ControlChar : '\\c' [\u0020-\u007e];

WordBoundary : '\\b';
NonWordBoundary : '\\B';
StartOfSubject : '\\A';
EndOfSubjectOrLineEndOfSubject : '\\Z';
EndOfSubject : '\\z';
PreviousMatchInSubject : '\\G';
ResetStartMatch : '\\K';

DecimalDigit : '\\d';
NotDecimalDigit : '\\D';
WhiteSpace : '\\s';
NotWhiteSpace : '\\S';
WordChar : '\\w';
NotWordChar : '\\W';
HorizontalWhiteSpace : '\\h';
NotHorizontalWhiteSpace : '\\H';
VerticalWhiteSpace : '\\v';
NotVerticalWhiteSpace : '\\V';
NewLineSequence : '\\R';
NotNewLine : '\\N';
ExtendedUnicodeChar : '\\X';
OneDataUnit : '\\C';
CharWithProperty : '\\' [pP] ( [A-Za-z] | '{' '^'? [A-Za-z_ &=-]+ '}' );

BackslashK : '\\k';
BackslashG : '\\g';
Backslash : '\\';

Caret : '^';
EndOfSubjectOrLine : '$';
Dot : '.';
Pipe : '|';
Star : '*';
Plus : '+';
QuestionMark : '?';
OpenParen : '(';
CloseParen : ')';
OpenBracket : '[' { if (!inClass) { inClass = true; classStart = _tokenStartCharIndex + 1; } };
LiteralCloseBracket : {atClassStart()}? ']';
CloseBracket : ']' { inClass = false; };
OpenBrace : '{';
CloseBrace : '}';
Comma : ',';
Hyphen : '-';
LessThan : '<';
GreaterThan : '>';
SingleQuote : '\'';
Colon : ':';
Equals : '=';
Exclamation : '!';
Hash : '#';
Underscore : '_';

D0 : '0';
D1 : '1';
D2 : '2';
D3 : '3';
D4 : '4';
D5 : '5';
D6 : '6';
D7 : '7';
D8 : '8';
D9 : '9';

AsciiLetter : [a-zA-Z];
OtherChar : .;

fragment NonAlphaNumeric : ~[a-zA-Z0-9];
fragment HexDigit : [0-9a-fA-F];
