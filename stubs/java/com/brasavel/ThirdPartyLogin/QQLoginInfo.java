// Stand-in for the framework's QQ sign-in result: only a parameter type in the app. QQ sign-in
// is not rebuilt (see README).
package com.brasavel.ThirdPartyLogin;

public class QQLoginInfo {
}
