/*
 * Names the commands the utilities dispatch on. A few constants take one argument count, and the
 * rest default to zero.
 */
package com.garvalio.util;

public enum Action {
	hide,
	show,
	init,
	startRecognize,
	getSupportedLanguages,
	startActivity(1),
	hasExtra(1),
	getExtra(1),
	getUri,
	onNewIntent,
	callPhone,
	sendMail,
	sendBroadcast(1),
	//===========Core==========
	create,
	directCreateZip,
	directOpenZip,
	getBackupVerion,
	createZip,
	openZip,
	closeZip,
	addFile,
	zipFile,
	unzipFile,
	listFiles,
	getFileContent,
	updateAllReminds,
	updateOneReminds,
	testReadReminds,
	linkToApp,
	imageResize,
	getPermission,
	thumbVideo,
	getDeviceInfo,
	notifycation,
	setBarTopHeight,
	// File
	saveFile,
	openFile,
	writeFile,
	readFile,
	deleteFile,
	zipHTML,
	zipDocx,
	fileTest,
	password,
	codePage,
	setLock,
	saveCanvas,
	gotoHome,
	getAccount,
	shortcut,
	available,
	share,
	canShareVia,
	canShareViaEmail,
	shareVia,
	shareViaTwitter,
	shareViaFacebook,
	shareViaFacebookWithPasteMessageHint,
	shareViaWhatsApp,
	shareViaInstagram,
	shareViaSMS,shareViaEmail,
	listActivity,
	isPurchaseOpen,
	buy,
	subscribe,
	consumePurchase,
	getProductDetails,
	queryProductDetails,
	downloadFile,
	uploadFile,
	fileList,
	requestSync,
	syncToCloud,
	testSynch,
	;
	
	
	/**
	 * Set to 1 for startActivity, hasExtra, getExtra and sendBroadcast; every other constant
	 * leaves it at 0.
	 */
	int args;

	Action(int args) {
		this.args = args;
	}

	/**
	 * Leaves args at Java's default of 0.
	 */
	Action() {
	}
}
