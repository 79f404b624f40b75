package kr.co.pelterio.membership.implementation;

import morpheus.client.android.library.core.common.MorpheusApplication;

/**
 * 사용자 앱의 Application 클래스<br/>
 * AndroidManifest.xml 에 추가해야 함.
 *
 */
public class ExtendApplication extends MorpheusApplication{
}
