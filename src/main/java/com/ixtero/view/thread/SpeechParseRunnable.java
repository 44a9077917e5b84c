/*
 * Turns one recognized utterance into device commands and posts the outcome to a Handler. run
 * removes punctuation, and parseCommand finds the target devices by name, by product type name, or
 * by pinyin, falling back to the last operated device. For each device it loads that device's
 * keyword file and builds numeric, enum and switch operations from keyword matches, retrying in
 * pinyin when none result, then orders them by position in the utterance. The speechResult field
 * holds the cleaned text that positions are measured in, and parseFailMessage is set during device
 * matching. Each command's current content is stripped of matched words step by step, so later
 * steps and recursive calls see only what remains.
 */
package com.ixtero.view.thread;

import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;

import com.ixtero.view.R;
import com.ixtero.view.SpeechControlActivity;
import com.garrevan.lib.domain.ASRKeyword;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.SpeechCommand;
import com.garrevan.lib.domain.SpeechParseResult;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.ChineseNumToArabic;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.JsonParser;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are written during run and are never reset, so a parseFailMessage set in one run of
 * an instance would still be there for a later run of the same instance.
 */
public class SpeechParseRunnable implements Runnable {

	private final static String TAG = SpeechParseRunnable.class.getSimpleName();

	private Handler handler;
	private String speechResult;
	/**
	 * Set only in parseDeviceName, when a product type name matched but no device of that model
	 * exists; while it is null, run posts the fail message with no object.
	 */
	private String parseFailMessage;//语音解析失败消息

	public SpeechParseRunnable(Handler handler, String speechResult) {
		this.handler = handler;
		this.speechResult = speechResult;
	}

	@Override
	public void run() {
		// The result keeps the raw text as its content, set before punctuation is removed, while
		// all parsing below works on the cleaned text.
		SpeechParseResult speechParseResult = new SpeechParseResult();
		speechParseResult.setContent(speechResult);

		// The cleaned text replaces the field because the create and sort methods read
		// speechResult to compute operation order, so every position refers to this cleaned text.
		// Decimal points are kept, so a spoken value such as 25.5 stays a single number.
		this.speechResult = Util.clearPunctuationExceptDecimalPoint(speechResult);

		// parseCommand returns null for every failure, and parseDeviceName never returns an empty
		// list, so a non-null result always holds at least one command.
		List<SpeechCommand> commands = parseCommand(speechResult);
		if (commands != null) {
			speechParseResult.setCommands(commands);

			// 发送语音解析完成消息
			handler.obtainMessage(ID.SPEECH_CONTROL_PARSE_SUCCESS, speechParseResult).sendToTarget();
		} else {
			//如果解析关键字匹配失败显示匹配失败返回信息
			if (parseFailMessage != null) {
				// The message object is the formatted type-name text built in parseDeviceName.
				handler.obtainMessage(ID.SPEECH_CONTROL_PARSE_FAIL, parseFailMessage).sendToTarget();
			} else {
				handler.obtainMessage(ID.SPEECH_CONTROL_PARSE_FAIL).sendToTarget();
			}
		}
	}

	/**
	 * Returns null when no device is found or when any command's device folder lacks its keyword
	 * file; otherwise each returned command carries its device and its ordered operations, which
	 * may be empty.
	 */
	private List<SpeechCommand> parseCommand(String speechResult) {
		if (speechResult == null)
			return null;

		// 先进行普通的设备名称匹配
		List<SpeechCommand> commandList = parseDeviceName(speechResult, false);

		// 中文语音识别关键字匹配
		boolean pinYinMatch = false;
		// Pinyin device matching runs only when the plain-text pass found nothing. pinYinMatch
		// becomes true whenever the conversion succeeds, even if the pinyin pass then fails, in
		// which case the next check returns null.
		if (commandList == null) {
			String pinyinResult = Util.getPinYin(speechResult);
			if (pinyinResult != null) {
				// 如果普通设备名称匹配失败则进行拼音匹配
				commandList = parseDeviceName(pinyinResult, true);
				pinYinMatch = true;
			}
		}

		if (commandList == null)
			return null;

		String commandContent = speechResult;

		// 去掉设备名称和类型名称的语音命令
		String commandContentWithoutName = commandContent;
		// Names are deleted only after a plain-text match. For example, device name 客厅灯 in 打开客厅灯
		// leaves 打开. After a pinyin match, the content keeps its full text.
		if (!pinYinMatch) {
			for (SpeechCommand command : commandList) {
				if (command.getDevice().getName() != null) {
					if (pinYinMatch) {
						String deviceName = Util.getPinYin(command.getDevice().getName());
						if (deviceName != null)
							commandContentWithoutName = commandContentWithoutName.replace(command.getDevice().getName(), deviceName);
					} else {
						// String.replace deletes every occurrence, not only the first.
						commandContentWithoutName = commandContentWithoutName.replace(command.getDevice().getName(), "");
					}
				}
				if (command.getDeviceTypeName() != null) {
					if (pinYinMatch) {
						String deviceTypeName = Util.getPinYin(command.getDeviceTypeName());
						if (deviceTypeName != null)
							commandContentWithoutName = commandContentWithoutName.replace(command.getDeviceTypeName(), deviceTypeName);
					} else {
						commandContentWithoutName = commandContentWithoutName.replace(command.getDeviceTypeName(), "");
					}
				}
			}
		}

		Log.d(TAG, "去掉设备名称的命令语句：" + commandContentWithoutName);

		// Each command starts from the text with device and type names removed. Attribute
		// keywords found for one command are removed only from that command's content.
		for (SpeechCommand command : commandList) {
			// Every command starts from the same name-stripped text, so keywords consumed while
			// building one device's operations are still present for the next device.
			command.setCurrentCommandContent(commandContentWithoutName);

			// 从SDcard中读取Json文件
			File jsonFile = FileUtil.getSdcardFile(command.getDevice().getFolderName(), "ASRKeyword.json");
			// The keyword file lives in each device's own folder. If one is missing, the whole
			// parse returns null, discarding commands already built for earlier devices.
			if (jsonFile == null || !jsonFile.exists())
				return null;
			List<ASRKeyword> asrKeywordList = JsonParser.getSpeechFileData(jsonFile);
			List<FoundASRKeyword> dvidASRKeywordList = new ArrayList<>();

			// 解析属性关键字((dvtype==5||dvtype==2)&&isHasValue==false)
			List<FoundASRKeyword> nomDvidASRKeywordList = findDvidASRKeyword(asrKeywordList, command.getCurrentCommandContent(), false);
			if (nomDvidASRKeywordList != null) {
				// 去掉后的命令语句
				String commandContentWithoutDvid = commandContentWithoutName;
				for (FoundASRKeyword dvidASRKeyword : nomDvidASRKeywordList) {
					commandContentWithoutDvid = commandContentWithoutDvid.replace(dvidASRKeyword.matchedkeyword, "");
				}
				command.setCurrentCommandContent(commandContentWithoutDvid);
			}

			// The pinyin search runs on what is left. If getPinYin yields null, findDvidASRKeyword
			// returns null and only the plain matches remain.
			List<FoundASRKeyword> pinyinMatchDvidASRKeywordList = findDvidASRKeyword(asrKeywordList, Util.getPinYin(command.getCurrentCommandContent()), true);

			// Plain matches come before pinyin matches in the combined list. The create methods
			// use this list to fill dvidMatchedKeyword and, in findASRKeyword, to prefer an entry
			// whose dvid has an attribute keyword in the sentence.
			if (nomDvidASRKeywordList != null)
				dvidASRKeywordList.addAll(nomDvidASRKeywordList);
			if (pinyinMatchDvidASRKeywordList != null)
				dvidASRKeywordList.addAll(pinyinMatchDvidASRKeywordList);

			// 查询dvtype==1的关键字并生成数值类型操作
			createNumTypeOperation(dvidASRKeywordList, asrKeywordList, command, false);

			// 查询dvtype==5的关键字并生成枚举类型操作
			createEnumTypeOperation(dvidASRKeywordList, asrKeywordList, command, false);

			// 查询dvtype==2的关键字并生成开关类型操作
			createSwitchTypeOperation(dvidASRKeywordList, asrKeywordList, command, false);

			// 如果未生成操作，使用拼音匹配
			if (command.getOperations().isEmpty()) {
				String operationContent = command.getCurrentCommandContent();
				// 从当前命令语句中去掉设备名称和属性关键字
				operationContent = Util.getPinYin(operationContent);
				// Device and type names are converted to pinyin only when the device itself was
				// matched by pinyin; otherwise the plain names are removed from the pinyin text as
				// they are.
				String deviceName = command.getDevice().getName();

				String deviceTypeName = command.getDeviceTypeName();
				if (pinYinMatch) {
					if (deviceName != null) {
						deviceName = Util.getPinYin(deviceName);
					}
					if (deviceTypeName != null) {
						deviceTypeName = Util.getPinYin(deviceTypeName);
					}
				}
				if (deviceName != null) {
					operationContent = operationContent.replace(deviceName, "");
				}
				if (deviceTypeName != null) {
					operationContent = operationContent.replace(deviceTypeName, "");
				}
				if (pinyinMatchDvidASRKeywordList != null) {
					for (FoundASRKeyword dvidASRKeyword : pinyinMatchDvidASRKeywordList) {
						operationContent = operationContent.replace(dvidASRKeyword.matchedkeyword, "");
					}
				}
				String pinyinResult = Util.getPinYin(operationContent);
				// The pinyin text becomes the content for the three passes below, which match
				// against getPYKeywords instead of getKeywords.
				command.setCurrentCommandContent(pinyinResult);

				// 拼音关键字匹配
				// 查询dvtype==1的关键字并生成数值类型操作
				createNumTypeOperation(dvidASRKeywordList, asrKeywordList, command, true);

				// 查询dvtype==5的关键字并生成枚举类型操作
				createEnumTypeOperation(dvidASRKeywordList, asrKeywordList, command, true);

				// 查询dvtype==2的关键字并生成开关类型操作
				createSwitchTypeOperation(dvidASRKeywordList, asrKeywordList, command, true);
			}

			// 整理操作数据
			sortCommandOperation(command);
		}

		// Commands whose device matched but whose sentence held no recognizable keywords are still
		// returned, with an empty operation list.
		return commandList;
	}

	/**
	 * 从用户命令语音中解析设备
	 *
	 * @param speechResult
	 *            命令语句
	 * @param pinYinMatch
	 *            是否通过拼音匹配设备名称
	 * @return 返回设备名称的命令列表
	 */
	private List<SpeechCommand> parseDeviceName(String speechResult, boolean pinYinMatch) {
		// Runs once per pass: first on the plain text, then, if needed, on its pinyin form with
		// pinYinMatch true. Type lookup and the last-device fallback run only when name matching
		// finds nothing.
		Log.d(TAG, "parseDeviceName：pinYinMatch=" + pinYinMatch);

		List<SpeechCommand> commandList = new ArrayList<>();
		List<Device> matchedDeviceList = new ArrayList<>();

		ArrayList<Device> deviceList = DeviceManager.instance().getDeviceList();
		ArrayList<Device> allDeviceList;
		// Only the copy is made under the list's lock; the loops below iterate the snapshot, so
		// the lock is not held during matching.
		synchronized (deviceList) {
			allDeviceList = new ArrayList<Device>(deviceList);
		}
		Device maxMatchedDevice = null;
		// 从获取的命令语句中匹配设备名称
		for (Device device : allDeviceList) {
			String deviceName = device.getName();

			if (pinYinMatch) {
				deviceName = Util.getPinYin(deviceName);
			}

			// The longest matching name wins and equal lengths are all kept. With 灯 and 客厅灯 both
			// inside 打开客厅灯, 客厅灯 (length 3) clears 灯 (length 1). A shorter name met after a longer
			// one is ignored. Lengths compare the plain names even in pinyin mode.
			if (deviceName != null && speechResult.contains(deviceName)) {
				if (maxMatchedDevice == null) {
					matchedDeviceList.clear();
					matchedDeviceList.add(device);

					maxMatchedDevice = device;
				} else {
					// 如果设备名称字符长度大于当前匹配的最长设备名称的长度，则更新当前最佳匹配设备
					if (device.getName().length() > maxMatchedDevice.getName().length()) {
						matchedDeviceList.clear();
						matchedDeviceList.add(device);

						maxMatchedDevice = device;
					} else if (device.getName().length() == maxMatchedDevice.getName().length()) {
						matchedDeviceList.add(device);

						maxMatchedDevice = device;
					}
				}
			}
		}

		String deviceTypeName = null;

		// Each device with the best-length name gets its own command, so two devices sharing one
		// name yield two commands.
		if (matchedDeviceList.size() > 0) {
			// 将匹配的设备加入到命令列表中
			for (Device device : matchedDeviceList) {
				Log.d(TAG, "匹配到设备名称：" + device.getName());

				SpeechCommand command = new SpeechCommand();
				command.setDevice(device);
				commandList.add(command);
			}
		} else {
			// 判断是否有产品类型名称
			String deviceTypeFileName = "1.json"; // 用作解析产品类型的文件名
			// The type list is read from a fixed file name. Only leaf entries, those without
			// children and with both name and model, are considered.
			JSONArray deviceTypeJSONArry = FileUtil.loadDeviceTypes(deviceTypeFileName);
			if (deviceTypeJSONArry != null) {
				String foundTypeModel = null;
				int foundTypeNameLengthMax = 0;

				for (int i = 0; i < deviceTypeJSONArry.length(); i++) {
					JSONObject jsonObject;
					try {
						jsonObject = deviceTypeJSONArry.getJSONObject(i);
						if (!jsonObject.has("children") && jsonObject.has("name") && jsonObject.has("model")) {
							String foundTypeName = jsonObject.getString("name");
							if (pinYinMatch) {
								foundTypeName = Util.getPinYin(foundTypeName);
							}
							if (foundTypeName != null && speechResult.contains(foundTypeName)) {
								// 找到产品类型名称
								if (foundTypeName.length() > foundTypeNameLengthMax) {
									foundTypeNameLengthMax = foundTypeName.length();

									foundTypeModel = jsonObject.getString("model");
									// The plain type name is stored even in pinyin mode. It is
									// shown in the fail message and removed from the text in
									// parseCommand.
									deviceTypeName = jsonObject.getString("name");
									Log.e(TAG, "parseDeviceName 产品类型查找 foundTypeModel=" + foundTypeModel + "deviceTypeName=" + deviceTypeName);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed entry is skipped, and the scan goes on with the next one.
						continue;
					}
				}

				if (foundTypeModel != null) {
					// Every device whose type equals the chosen model gets a command that also
					// carries the type name.
					for (Device device : allDeviceList) {
						String type = device.getType();
						if (type != null && type.equals(foundTypeModel)) {
							if (deviceTypeName != null) {
								Log.d(TAG, "匹配到设备类型名称：" + device.getName());

								SpeechCommand command = new SpeechCommand();
								command.setDevice(device);
								command.setDeviceTypeName(deviceTypeName);
								commandList.add(command);
							}
						}
					}
				}
			}
		}

		if (commandList.isEmpty()) {
			// A type name matched but no device of that model exists, so the fail message is
			// prepared and run posts it with the failure.
			if (deviceTypeName != null) {
				parseFailMessage = String.format(Global.instance().getContext().getResources().getString(R.string.speech_parse_command_fail_no_add), deviceTypeName);
			} else {
				// 如果前一条命令有设备，则认为是前一条命令的设备
				if (pinYinMatch && SpeechControlActivity.latestOpDevice != null) {
					Log.d(TAG, "未匹配到设备名称，采用缓存中的设备名称：" + SpeechControlActivity.latestOpDevice.getName());

					SpeechCommand command = new SpeechCommand();
					command.setDevice(SpeechControlActivity.latestOpDevice);
					commandList.add(command);
				}
			}
		}

		if (commandList.isEmpty()) {
			Log.d(TAG, "未匹配到设备名称！");
			// An empty result becomes null, so callers test only for null.
			commandList = null;
		}

		return commandList;
	}

	/**
	 * 查询属性关键字((dvtype==5||dvtype==2)&&isHasValue==false)
	 *
	 * @param asrKeywordList
	 *            关键字列表
	 * @param commandContent
	 *            命令语句
	 * @param pinYinMatch
	 *            是否通过拼音匹配关键字
	 * @return 找到的属性关键字列表，没有找到返回null
	 */
	private List<FoundASRKeyword> findDvidASRKeyword(List<ASRKeyword> asrKeywordList, String commandContent, boolean pinYinMatch) {
		// Collects attribute-name keywords: entries of dvtype 5 or 2 that carry no value.
		// Positions are not set here, so indexInCommandStr stays 0 until a sort assigns it.
		if (asrKeywordList == null || commandContent == null)
			return null;

		List<FoundASRKeyword> dvidASRKeywordList = new ArrayList<>();

		for (ASRKeyword asrKeyword : asrKeywordList) {
			if (asrKeyword.getDvtype() != 5 && asrKeyword.getDvtype() != 2) {
				continue;
			}
			if (asrKeyword.isHasValue())
				continue;

			List<String> keywordList = null;
			if (!pinYinMatch) {
				keywordList = asrKeyword.getKeywords();
			} else {
				keywordList = asrKeyword.getPYKeywords();
			}

			if (keywordList == null || commandContent == null)
				continue;

			for (int j = 0; j < keywordList.size(); j++) {
				String keyword = keywordList.get(j);
				if (keyword == null)
					continue;

				// Overlaps keep the longer keyword. If a stored keyword contains the new one, the
				// new one is dropped; if the new one contains a stored one, the stored record
				// takes over the new entry and keyword. For example, 温度 stored and then 设定温度 found
				// leaves one record for 设定温度.
				if (commandContent.contains(keyword)) {
					boolean hasOld = false;

					for (int k = 0; k < dvidASRKeywordList.size(); k++) {
						if (dvidASRKeywordList.get(k).matchedkeyword.contains(keywordList.get(j))) {
							Log.d(TAG, "findDvidASRKeyword 已保存属性关键字：" + dvidASRKeywordList.get(k).matchedkeyword + " 找到的关键字：" + keywordList.get(j));
							hasOld = true;
							break;
						} else if (keywordList.get(j).contains(dvidASRKeywordList.get(k).matchedkeyword)) {
							Log.d(TAG, "findDvidASRKeyword 已保存属性关键字：" + dvidASRKeywordList.get(k).matchedkeyword + " 找到的关键字：" + keywordList.get(j));
							dvidASRKeywordList.get(k).asrKeyword = asrKeyword;
							dvidASRKeywordList.get(k).matchedkeyword = keywordList.get(j);
							hasOld = true;
							break;
						}
					}

					if (!hasOld) {
						FoundASRKeyword foundASRKeyword = new FoundASRKeyword();
						foundASRKeyword.asrKeyword = asrKeyword;
						foundASRKeyword.matchedkeyword = keywordList.get(j);
						// The flag later makes operations report the entry's first plain keyword
						// instead of the pinyin text that matched.
						if (pinYinMatch) {
							foundASRKeyword.isPinYinMatched = true;
						}

						dvidASRKeywordList.add(foundASRKeyword);

						Log.d(TAG, "findDvidASRKeyword 找到属性关键字：" + foundASRKeyword.matchedkeyword);
					}
				}
			}
		}

		// Returns null instead of an empty list, and callers test for null.
		if (dvidASRKeywordList.isEmpty())
			dvidASRKeywordList = null;

		return dvidASRKeywordList;
	}

	/**
	 * 生成数值类型的操作(dvtype==1)
	 *
	 * @param dvidASRKeywordList
	 *            属性关键字列表
	 * @param asrKeywordList
	 *            关键字列表
	 * @param command
	 *            命令
	 * @param pinYinMatch
	 *            是否通过拼音匹配关键字
	 */
	private void createNumTypeOperation(List<FoundASRKeyword> dvidASRKeywordList, List<ASRKeyword> asrKeywordList, SpeechCommand command, boolean pinYinMatch) {
		// Recursive. Each call takes one numeric keyword, adds an operation, reads the number
		// after it, removes the number and keyword from the current content and calls again. It
		// stops when no numeric keyword remains or no number follows.
		String commandContent = command.getCurrentCommandContent();
		Log.d(TAG, "createNumTypeOperation in commandStr" + commandContent);

		// 查找数值类型的属性关键字(dvtype=1)
		FoundASRKeyword foundASRKeyword = findASRKeyword(dvidASRKeywordList, asrKeywordList, commandContent, 1, pinYinMatch);

		if (foundASRKeyword != null) {
			String speechResultMatch = speechResult;
			String numkeywordMatch = foundASRKeyword.matchedkeyword;
			// In pinyin mode the order is measured in the pinyin form of the whole utterance, and
			// the reported value keyword becomes the entry's first plain keyword.
			if (pinYinMatch) {
				speechResultMatch = Util.getPinYin(speechResultMatch);
				if (foundASRKeyword.asrKeyword.getKeywords() != null && !foundASRKeyword.asrKeyword.getKeywords().isEmpty())
					numkeywordMatch = foundASRKeyword.asrKeyword.getKeywords().get(0);
			}

			// 生成数值类型的操作
			SpeechCommand.Operation operation = command.createOperation();
			// 生成的操作没有重复
			if (!foundASRKeyword.hasDuplicate) {
				Log.d(TAG, "createNumTypeOperation 生成操作---没有重复");
				// 设置命令操作的dvid
				operation.setDvid(foundASRKeyword.asrKeyword.getDvid());
				operation.setDvtype(foundASRKeyword.asrKeyword.getDvtype());
				operation.setValueMatchedKeyword(numkeywordMatch);

				if (speechResultMatch != null) {
					// The order is the keyword's first position in the whole cleaned (or pinyin)
					// utterance, or -1 if absent there; doSortCommand sorts operations by it.
					operation.setOrder(speechResultMatch.indexOf(foundASRKeyword.matchedkeyword));
				}

				// 设置命令操作的dvidMatchedKeyword
				if (dvidASRKeywordList != null) {
					// The first attribute keyword with the same dvid supplies dvidMatchedKeyword,
					// and the break ignores any later one.
					for (FoundASRKeyword dvidASRKeyword : dvidASRKeywordList) {
						if (foundASRKeyword.asrKeyword.getDvid() == dvidASRKeyword.asrKeyword.getDvid()) {
							if (dvidASRKeyword.isPinYinMatched) {
								if (dvidASRKeyword.asrKeyword.getKeywords() != null && !dvidASRKeyword.asrKeyword.getKeywords().isEmpty())
									operation.setDvidMatchedKeyword(dvidASRKeyword.asrKeyword.getKeywords().get(0));
							} else {
								operation.setDvidMatchedKeyword(dvidASRKeyword.matchedkeyword);
							}
							break;
						}
					}
				}
			} else {
				// 生成的操作有重复
				Log.d(TAG, "createNumTypeOperation 生成操作---有重复");
				operation.setDvid(Integer.MIN_VALUE);

				operation.setDvtype(foundASRKeyword.asrKeyword.getDvtype());
				operation.setValueMatchedKeyword(numkeywordMatch);

				if (speechResultMatch != null) {
					operation.setOrder(speechResultMatch.indexOf(foundASRKeyword.matchedkeyword));
				}
			}
			command.getOperations().add(operation);

			// 查找关键字之后的数值
			commandContent = commandContent.substring(foundASRKeyword.indexInCommandStr + foundASRKeyword.matchedkeyword.length());
			String findedNum = null;

			String cnNumeric = Util.getStringCNNumeric(commandContent);
			String cnNumericarabic = Util.changArabicToCNNumeric(cnNumeric);// 中文数字
			boolean isCnNum = false;
			String minusText = null;
			if (cnNumericarabic != null) {
				// A Chinese numeral with a point is converted side by side. 二十五.五 gives 25 and 5,
				// hence 25.5; if only one side converts, that side alone becomes the value.
				int pointIndex = cnNumericarabic.indexOf(".");
				if (pointIndex != -1) {
					String prePointStr = cnNumericarabic.substring(0, pointIndex);
					String afterPointStr = cnNumericarabic.substring(pointIndex + 1, cnNumericarabic.length());

					Integer preI = ChineseNumToArabic.cnNumericToArabic(prePointStr, false);
					Integer afterI = ChineseNumToArabic.cnNumericToArabic(afterPointStr, false);

					if (afterI == null && preI != null) {
						findedNum = preI.toString();
					} else if (afterI != null && preI == null) {
						findedNum = afterI.toString();
					} else if (afterI != null && preI != null) {
						findedNum = preI.toString() + "." + afterI.toString();
					}
				} else {
					Integer numberI = ChineseNumToArabic.cnNumericToArabic(cnNumericarabic, false);
					if (numberI != null)
						findedNum = numberI.toString();
				}
				// isCnNum tells the removal step below to delete the raw Chinese numeral text
				// rather than the converted digits.
				if (findedNum != null)
					isCnNum = true;

				Log.d(TAG, "cnNumeric != null numberStr=" + findedNum);
			}

			// 如果不是中文数字，则查找阿拉伯数字
			if (findedNum == null) {

				HashMap<String, Object> currentOperation = new HashMap<>();
				int indexOfNumber = -1;

				findedNum = Util.getStringDouble(commandContent);
				Resources resources = Global.instance().getContext().getResources();

				if (findedNum != null && !TextUtils.isEmpty(findedNum)) {
					// A number counts as negative only if a minus sign, or the minus string
					// resource, appears before the number's first position. For content -5度, the
					// number sits at 1 and the minus at 0, giving -5 with minusText -.
					indexOfNumber = commandContent.indexOf(findedNum);
					String minusStr = "-";
					int indexofMinus = commandContent.indexOf(minusStr);
					if (indexofMinus == -1 || (indexofMinus != -1 && indexofMinus > indexOfNumber)) {
						minusStr = resources.getString(R.string.minus);
						indexofMinus = commandContent.indexOf(minusStr);
					}
					if (indexofMinus == -1 || (indexofMinus != -1 && indexofMinus > indexOfNumber)) {
						minusStr = resources.getString(R.string.minus);
						indexofMinus = commandContent.indexOf(minusStr);
					}
					if (indexofMinus != -1 && indexofMinus < indexOfNumber) {
						minusText = minusStr;
						findedNum = "-" + findedNum;
					}
					Log.d(TAG, "createNumTypeOperation 找到的数值：" + findedNum);
				} else {
					// With no digits, the text of the zero string resource becomes the value
					// itself when it is present.
					indexOfNumber = commandContent.indexOf(resources.getString(R.string.zero));
					if (indexOfNumber != -1) {
						findedNum = resources.getString(R.string.zero);
						Log.d(TAG, "createNumTypeOperation 没有找到数值，包含零");
					}
				}

				// With neither digits nor the zero text, the method returns: the operation already
				// added keeps no value and the recursion ends.
				if (indexOfNumber == -1 && currentOperation.size() < 1)
					return;
			}

			if (findedNum != null && !"".equals(findedNum)) {
				operation.setValue(findedNum);
				// The number text and its minus are removed once, after the keyword, and all
				// occurrences of the keyword are removed from the full current content. Each
				// recursion removes the keyword, so the recursion ends.
				String number = command.getCurrentCommandContent();
				int numberFrom = foundASRKeyword.indexInCommandStr + foundASRKeyword.matchedkeyword.length();
				if (isCnNum) {
					number = removeFirstFrom(number, cnNumeric, numberFrom);
				} else if (minusText != null) {
					// substring(1) drops the leading minus added above, so the digits and the
					// minus text are each removed once after the keyword.
					number = removeFirstFrom(number, findedNum.substring(1), numberFrom);
					number = removeFirstFrom(number, minusText, numberFrom);
				} else {
					number = removeFirstFrom(number, findedNum, numberFrom);
				}
				number = number.replace(foundASRKeyword.matchedkeyword, "");

				command.setCurrentCommandContent(number);

				// 重复查找数值类型操作
				createNumTypeOperation(dvidASRKeywordList, asrKeywordList, command, pinYinMatch);
			} else {
				Log.d(TAG, "createNumTypeOperation 没有找到数值");
			}
		} else {
			return;
		}
	}

	/**
	 * 生成开关类型的操作(dvtype==2&&isHasValue==true)
	 *
	 * @param dvidASRKeywordList
	 *            属性关键字列表
	 * @param asrKeywordList
	 *            关键字列表
	 * @param command
	 *            命令
	 * @param pinYinMatch
	 *            是否通过拼音匹配关键字
	 */
	private void createSwitchTypeOperation(List<FoundASRKeyword> dvidASRKeywordList, List<ASRKeyword> asrKeywordList, SpeechCommand command, boolean pinYinMatch) {
		// Pairs attribute keywords (dvtype 2 without value) with value keywords found in the
		// current content. Without any attribute list the method returns at once, and no switch
		// operation is built.
		if (dvidASRKeywordList == null)
			return;

		String commandContent = command.getCurrentCommandContent();
		Log.d(TAG, "createSwitchTypeOperation in commandStr" + commandContent);

		// If any attribute keyword came from pinyin, both sorts and the distance test use pinyin
		// positions.
		boolean pinyinType = false;
		List<FoundASRKeyword> foundDvidASRKeywordList = new ArrayList<>();
		// 从属性关键字列表中找到dvtype==2的属性关键字
		for (FoundASRKeyword dvidASRKeyword : dvidASRKeywordList) {
			if (dvidASRKeyword.asrKeyword.getDvtype() == 2) {
				foundDvidASRKeywordList.add(dvidASRKeyword);
				if (dvidASRKeyword.isPinYinMatched)
					pinyinType = true;
			}
		}

		// 对dvid属性关键字排序
		List<FoundASRKeyword> sortFoundDvidASRKeywordList = sortASRKeywordList(foundDvidASRKeywordList, pinyinType);

		// 从命令语句中找到各个ASRKeyword
		List<FoundASRKeyword> foundValueASRKeywordList = new ArrayList<>();
		// Side effect: every dvtype 2 keyword collected here is also removed from the command's
		// current content.
		findAllSwitchASRKeyword(foundValueASRKeywordList, asrKeywordList, command, pinYinMatch);

		// 对value属性关键字排序
		List<FoundASRKeyword> sortFoundValueASRKeywordList = sortASRKeywordList(foundValueASRKeywordList, pinyinType);

		if (sortFoundValueASRKeywordList == null || sortFoundValueASRKeywordList.isEmpty()) {
			return;
		}

		// 匹配dvid和value关键字
		List<ASRKeyword> findedValueASRKeywordList = new ArrayList<>();

		// 两列表长度一致，则按顺序建立操作
		if (sortFoundDvidASRKeywordList != null && sortFoundDvidASRKeywordList.size() == sortFoundValueASRKeywordList.size()) {
			for (int i = 0; i < sortFoundDvidASRKeywordList.size(); i++) {
				FoundASRKeyword valueKeyword = sortFoundValueASRKeywordList.get(i);
				findSwitchValueCreateOperation(sortFoundDvidASRKeywordList.get(i), asrKeywordList, valueKeyword, command, pinYinMatch);
			}
		} else if (sortFoundDvidASRKeywordList != null) {
			// 两列表长度不一致，则操作就近匹配
			for (FoundASRKeyword dvidKeyword : sortFoundDvidASRKeywordList) {
				// Otherwise each attribute, in order, takes the nearest value still unused; strict
				// < keeps the earlier one on a tie. An attribute at 4 with values at 0 and 6
				// (distances 4 and 2) takes the value at 6.
				int nearIndex = Integer.MAX_VALUE;
				FoundASRKeyword nearFoundValueKeyword = null;
				for (FoundASRKeyword valueKeyword : sortFoundValueASRKeywordList) {
					int newNearIndex = Math.abs(valueKeyword.indexInCommandStr - dvidKeyword.indexInCommandStr);
					if (pinyinType)
						newNearIndex = Math.abs(valueKeyword.pinyinIndexInCommandStr - dvidKeyword.pinyinIndexInCommandStr);
					if (newNearIndex < nearIndex) {
						nearIndex = newNearIndex;
						nearFoundValueKeyword = valueKeyword;
					}
				}
				if (nearFoundValueKeyword != null) {
					findSwitchValueCreateOperation(dvidKeyword, asrKeywordList, nearFoundValueKeyword, command, pinYinMatch);
					// A value used once is removed, so no two attributes share it.
					sortFoundValueASRKeywordList.remove(nearFoundValueKeyword);
				}
			}
			if (sortFoundValueASRKeywordList.isEmpty()) {
				return;
			}

			// 找出没有对应dvid关键字的value关键字
			List<ASRKeyword> allDvidASRKeywordList = new ArrayList<>();
			List<ASRKeyword> allValueASRKeywordList = new ArrayList<>();
			List<ASRKeyword> valueASRKeywordHasDvidKeyword = new ArrayList<>();
			for (ASRKeyword asrKeyword : asrKeywordList) {
				if (asrKeyword.getDvtype() == 2) {
					if (!asrKeyword.isHasValue()) {
						allDvidASRKeywordList.add(asrKeyword);
					} else {
						allValueASRKeywordList.add(asrKeyword);
					}
				}
			}

			for (ASRKeyword valueAsrKeyword : allValueASRKeywordList) {
				for (ASRKeyword dvidasrKeyword : allDvidASRKeywordList) {
					if (valueAsrKeyword.getDvid() == dvidasrKeyword.getDvid()) {
						valueASRKeywordHasDvidKeyword.add(valueAsrKeyword);
					}
				}
			}
			allValueASRKeywordList.removeAll(valueASRKeywordHasDvidKeyword);

			// 根据value属性配置查找keyword属性
			if (!allValueASRKeywordList.isEmpty()) {
				for (ASRKeyword valueAsrKeyword : allValueASRKeywordList) {
					List<String> valueKeywordList = null;
					if (!pinYinMatch) {
						valueKeywordList = valueAsrKeyword.getKeywords();
					} else {
						valueKeywordList = valueAsrKeyword.getPYKeywords();
					}

					if (valueKeywordList == null)
						continue;

					for (int j = 0; j < valueKeywordList.size(); j++) {
						// The first unpaired value that matches exactly creates one operation and
						// returns, so at most one standalone switch operation comes from a call.
						for (FoundASRKeyword foundValueAsrKeyword : sortFoundValueASRKeywordList) {
							if (valueKeywordList.get(j).equals(foundValueAsrKeyword.matchedkeyword)) {
								// 生成开关类型操作(dvtype==2)
								SpeechCommand.Operation operation = command.createOperation();

								String speechResultMatch = speechResult;
								String valueMatch = foundValueAsrKeyword.matchedkeyword;
								if (pinYinMatch) {
									Util.getPinYin(speechResultMatch);
									if (valueKeywordList != null && !valueKeywordList.isEmpty())
										valueMatch = valueKeywordList.get(0);
								}
								operation.setDvid(valueAsrKeyword.getDvid());
								operation.setDvtype(valueAsrKeyword.getDvtype());
								operation.setValue(valueAsrKeyword.getValue());
								operation.setValueMatchedKeyword(valueMatch);
								// The order is the value's position assigned by the sort, measured
								// in the plain utterance.
								operation.setOrder(foundValueAsrKeyword.indexInCommandStr);

								command.getOperations().add(operation);

								return;
							}
						}
					}
				}
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * 找到一对dvidASRKeyword和valueASRKeyword(dvtype==2&&isHasValue==true)，并生成操作
	 *
	 * @param dvidferkeyword
	 *            dvid属性关键字
	 * @param asrKeywordList
	 *            关键字列表
	 * @param findedValueKeyword
	 *            value属性关键字
	 * @param command
	 *            命令
	 * @param pinYinMatch
	 *            是否通过拼音匹配关键字
	 */
	private void findSwitchValueCreateOperation(FoundASRKeyword dvidferkeyword, List<ASRKeyword> asrKeywordList, FoundASRKeyword findedValueKeyword, SpeechCommand command,
			boolean pinYinMatch) {
		// Scans every entry with the attribute's dvid for one whose keywords include the value
		// keyword exactly; that entry's value becomes the operation value. Only the first match
		// creates an operation.
		if (dvidferkeyword == null || findedValueKeyword == null)
			return;

		for (ASRKeyword asrKeyword : asrKeywordList) {
			if (asrKeyword.getDvid() == dvidferkeyword.asrKeyword.getDvid()) {
				List<String> valueKeywordList = null;
				if (!pinYinMatch) {
					valueKeywordList = asrKeyword.getKeywords();
				} else {
					valueKeywordList = asrKeyword.getPYKeywords();
				}

				if (valueKeywordList == null)
					continue;

				for (int i = 0; i < valueKeywordList.size(); i++) {
					if (findedValueKeyword.matchedkeyword.equals(valueKeywordList.get(i))) {
						SpeechCommand.Operation operation = command.createOperation();

						String speechResultMatch = speechResult;
						String valueMatch = findedValueKeyword.matchedkeyword;
						if (pinYinMatch) {
							speechResultMatch = Util.getPinYin(speechResultMatch);
							if (asrKeyword.getKeywords() != null && !asrKeyword.getKeywords().isEmpty())
								valueMatch = asrKeyword.getKeywords().get(0);
						}
						operation.setDvid(asrKeyword.getDvid());
						operation.setDvtype(asrKeyword.getDvtype());
						operation.setValue(asrKeyword.getValue());
						operation.setValueMatchedKeyword(valueMatch);
						if (dvidferkeyword.isPinYinMatched) {
							// 如果dvidKeyword通过拼音匹配，记录匹配的中文关键字
							if (dvidferkeyword.asrKeyword.getKeywords() != null && !dvidferkeyword.asrKeyword.getKeywords().isEmpty())
								operation.setDvidMatchedKeyword(dvidferkeyword.asrKeyword.getKeywords().get(0));
						} else {
							operation.setDvidMatchedKeyword(dvidferkeyword.matchedkeyword);
						}

						if (speechResultMatch != null) {
							operation.setOrder(findedValueKeyword.indexInCommandStr);
						}

						command.getOperations().add(operation);

						Log.d(TAG, "findSwitchValueCreateOperation dvid：" + asrKeyword.getDvid() + " 找到dvid关键字：" + operation.getDvidMatchedKeyword() + " 找到值的关键字："
								+ valueMatch);
						return;
					}
				}
			}
		}
	}

	/**
	 * 生成枚举类型的操作(dvtype==5)
	 *
	 * @param dvidASRKeywordList
	 *            属性关键字列表
	 * @param asrKeywordList
	 *            关键字列表
	 * @param command
	 *            命令
	 * @param pinYinMatch
	 *            是否通过拼音匹配关键字
	 */
	private void createEnumTypeOperation(List<FoundASRKeyword> dvidASRKeywordList, List<ASRKeyword> asrKeywordList, SpeechCommand command, boolean pinYinMatch) {
		// Recursive like the numeric pass, but the value is the matched entry's own value. Every
		// occurrence of the keyword is removed before the next call, so each call shrinks the
		// content and the recursion ends.
		String commandContent = command.getCurrentCommandContent();
		Log.d(TAG, "createEnumTypeOperation in commandStr" + commandContent);

		// 查找枚举类型的属性关键字(dvtype=5)
		FoundASRKeyword foundASRKeyword = findASRKeyword(dvidASRKeywordList, asrKeywordList, commandContent, 5, pinYinMatch);

		if (foundASRKeyword != null) {
			// 生成枚举类型的操作
			SpeechCommand.Operation operation = command.createOperation();

			String speechResultMatch = speechResult;
			String enumMatch = foundASRKeyword.matchedkeyword;
			if (pinYinMatch) {
				speechResultMatch = Util.getPinYin(speechResultMatch);
				if (foundASRKeyword.asrKeyword.getKeywords() != null && !foundASRKeyword.asrKeyword.getKeywords().isEmpty()) {
					enumMatch = foundASRKeyword.asrKeyword.getKeywords().get(0);
				}
			}
			// 生成的操作没有重复
			if (!foundASRKeyword.hasDuplicate) {
				Log.d(TAG, "createEnumTypeOperation 生成操作---没有重复");
				// 设置命令操作的dvid
				operation.setDvid(foundASRKeyword.asrKeyword.getDvid());
				operation.setDvtype(foundASRKeyword.asrKeyword.getDvtype());
				operation.setValue(foundASRKeyword.asrKeyword.getValue());
				operation.setValueMatchedKeyword(enumMatch);
				if (speechResultMatch != null) {
					operation.setOrder(speechResultMatch.indexOf(foundASRKeyword.matchedkeyword));
				}

				// 设置命令操作的dvidMatchedKeyword
				if (dvidASRKeywordList != null) {
					// There is no break here, so if several attribute keywords share the dvid, the
					// last one in the list sets dvidMatchedKeyword.
					for (FoundASRKeyword dvidASRKeyword : dvidASRKeywordList) {
						if (dvidASRKeyword.asrKeyword.getDvid() == foundASRKeyword.asrKeyword.getDvid()) {
							if (dvidASRKeyword.isPinYinMatched) {
								if (dvidASRKeyword.asrKeyword.getKeywords() != null && !dvidASRKeyword.asrKeyword.getKeywords().isEmpty())
									operation.setDvidMatchedKeyword(dvidASRKeyword.asrKeyword.getKeywords().get(0));
							} else {
								operation.setDvidMatchedKeyword(dvidASRKeyword.matchedkeyword);
							}
						}
					}
				}
			} else {
				// 生成的操作有重复
				Log.d(TAG, "createEnumTypeOperation 生成操作---有重复");
				operation.setDvid(Integer.MIN_VALUE);

				operation.setDvtype(foundASRKeyword.asrKeyword.getDvtype());

				operation.setValueMatchedKeyword(enumMatch);
				if (speechResultMatch != null) {
					operation.setOrder(speechResultMatch.indexOf(foundASRKeyword.matchedkeyword));
				}
			}

			command.getOperations().add(operation);

			// 重复查找枚举类型操作
			String number = command.getCurrentCommandContent();
			number = number.replace(foundASRKeyword.matchedkeyword, "");
			command.setCurrentCommandContent(number);
			createEnumTypeOperation(dvidASRKeywordList, asrKeywordList, command, pinYinMatch);
		} else {
			return;
		}
	}

	/**
	 * 从命令语句中查找关键字
	 *
	 * @param dvidASRKeywordList
	 *            属性关键字列表
	 * @param asrKeywordList
	 *            关键字列表
	 * @param commandContent
	 *            命令语句
	 * @param asrKeywordType
	 *            查询类型
	 * @param pinYinMatch
	 *            是否通过拼音匹配关键字
	 * @return 找到的关键字，没有找到返回null
	 */
	private FoundASRKeyword findASRKeyword(List<FoundASRKeyword> dvidASRKeywordList, List<ASRKeyword> asrKeywordList, String commandContent, int asrKeywordType, boolean pinYinMatch) {
		// The first keyword found starts the candidate list. A later entry with the same keyword
		// adds a duplicate, and a longer keyword containing the current one replaces the first
		// candidate in place. For example, if entries with dvid 3 and 7 both hold 模式 and the
		// attribute list holds dvid 7, the dvid 7 entry is returned; with no attribute, the dvid 3
		// entry is returned with hasDuplicate set.
		if (asrKeywordList == null || commandContent == null)
			return null;

		FoundASRKeyword findedASRKeyword = null;

		List<FoundASRKeyword> foundASRKeywordList = new ArrayList<>();
		// 从asrKeywordList中循环遍历ASRKeyword
		for (ASRKeyword asrKeyword : asrKeywordList) {
			if (asrKeyword.getDvtype() == asrKeywordType) {
				List<String> keywordList = null;
				if (!pinYinMatch) {
					keywordList = asrKeyword.getKeywords();
				} else {
					keywordList = asrKeyword.getPYKeywords();
				}

				if (keywordList == null || commandContent == null)
					continue;

				for (int i = 0; i < keywordList.size(); i++) {
					if (commandContent.contains(keywordList.get(i))) {
						if (foundASRKeywordList.isEmpty()) {
							findedASRKeyword = new FoundASRKeyword();
							findedASRKeyword.asrKeyword = asrKeyword;
							findedASRKeyword.matchedkeyword = keywordList.get(i);
							// indexOf gives the first occurrence, which the numeric pass uses as
							// the start for reading the number.
							findedASRKeyword.indexInCommandStr = commandContent.indexOf(keywordList.get(i));
							if (pinYinMatch) {
								// 记录是通过拼音匹配到的关键字
								findedASRKeyword.isPinYinMatched = true;
							}

							foundASRKeywordList.add(findedASRKeyword);

							Log.d(TAG, "findASRKeyword 找到属性关键字：" + findedASRKeyword.matchedkeyword);
						} else if (findedASRKeyword.matchedkeyword.equals(keywordList.get(i))) {
							Log.d(TAG, "findASRKeyword 相同属性关键字：" + findedASRKeyword.matchedkeyword);
							FoundASRKeyword asrKeyword2 = new FoundASRKeyword();
							asrKeyword2.asrKeyword = asrKeyword;
							asrKeyword2.matchedkeyword = keywordList.get(i);
							asrKeyword2.indexInCommandStr = commandContent.indexOf(keywordList.get(i));
							if (pinYinMatch) {
								// 记录是通过拼音匹配到的关键字
								findedASRKeyword.isPinYinMatched = true;
							}

							foundASRKeywordList.add(asrKeyword2);
						} else if (keywordList.get(i).contains(findedASRKeyword.matchedkeyword)) {
							Log.d(TAG, "findASRKeyword 已保存属性关键字：" + findedASRKeyword.matchedkeyword + " 找到的关键字：" + keywordList.get(i));
							findedASRKeyword.asrKeyword = asrKeyword;
							findedASRKeyword.matchedkeyword = keywordList.get(i);
							findedASRKeyword.indexInCommandStr = commandContent.indexOf(keywordList.get(i));
						}
					}
				}
			}
		}

		if (foundASRKeywordList.isEmpty())
			return null;

		if (dvidASRKeywordList != null) {
			for (FoundASRKeyword foundDvidASRKeyword : foundASRKeywordList) {
				for (FoundASRKeyword dvidASRKeyword : dvidASRKeywordList) {
					if (foundDvidASRKeyword.asrKeyword.getDvid() == dvidASRKeyword.asrKeyword.getDvid()) {
						return foundDvidASRKeyword;
					}
				}
			}
		}
		// The flag is set only when no candidate's dvid has an attribute keyword in the sentence.
		if (foundASRKeywordList.size() > 1)
			foundASRKeywordList.get(0).hasDuplicate = true;

		return foundASRKeywordList.get(0);
	}

	/**
	 * Recursive. Each level picks the first dvtype 2 keyword, or a longer one containing it,
	 * removes its first occurrence from the current content and calls again until none is found.
	 * The list holds the same objects that are updated in place.
	 */
	private void findAllSwitchASRKeyword(List<FoundASRKeyword> foundASRKeywordList, List<ASRKeyword> asrKeywordList, SpeechCommand command, boolean pinYinMatch) {
		if (foundASRKeywordList == null || asrKeywordList == null || command == null)
			return;

		FoundASRKeyword findedASRKeyword = null;
		String commandContent = command.getCurrentCommandContent();

		// 从asrKeywordList中循环遍历ASRKeyword
		for (ASRKeyword asrKeyword : asrKeywordList) {
			List<String> keywordList = null;
			if (!pinYinMatch) {
				keywordList = asrKeyword.getKeywords();
			} else {
				keywordList = asrKeyword.getPYKeywords();
			}

			if (keywordList == null || commandContent == null)
				continue;
			if (asrKeyword.getDvtype() != 2)
				continue;
			for (int i = 0; i < keywordList.size(); i++) {
				if (commandContent.contains(keywordList.get(i))) {
					if (findedASRKeyword == null) {
						findedASRKeyword = new FoundASRKeyword();
						findedASRKeyword.asrKeyword = asrKeyword;
						findedASRKeyword.matchedkeyword = keywordList.get(i);
						findedASRKeyword.indexInCommandStr = commandContent.indexOf(keywordList.get(i));
						if (pinYinMatch) {
							// 记录是通过拼音匹配到的关键字
							findedASRKeyword.isPinYinMatched = true;
						}

						foundASRKeywordList.add(findedASRKeyword);

						Log.d(TAG, "findASRKeyword 找到属性关键字：" + findedASRKeyword.matchedkeyword);
					} else if (keywordList.get(i).contains(findedASRKeyword.matchedkeyword)) {
						Log.d(TAG, "findASRKeyword 已保存属性关键字：" + findedASRKeyword.matchedkeyword + " 找到的关键字：" + keywordList.get(i));
						findedASRKeyword.asrKeyword = asrKeyword;
						findedASRKeyword.matchedkeyword = keywordList.get(i);
						findedASRKeyword.indexInCommandStr = commandContent.indexOf(keywordList.get(i));
					}
				}
			}
		}

		if (findedASRKeyword != null) {
			// The index was recorded in the content before this removal; doSortASRKeywordList
			// later recomputes positions against the whole utterance.
			commandContent = commandContent.replaceFirst(findedASRKeyword.matchedkeyword, "");
			command.setCurrentCommandContent(commandContent);
			findAllSwitchASRKeyword(foundASRKeywordList, asrKeywordList, command, pinYinMatch);
		} else {
			return;
		}
	}

	/**
	 * 将命令中的操作按照顺序排序
	 *
	 * @param command
	 *            命令
	 */
	private void sortCommandOperation(SpeechCommand command) {
		if (command == null)
			return;

		List<SpeechCommand.Operation> sortOperations = new ArrayList<>();
		// doSortCommand removes items from the command's own list as it sorts, so that list is
		// emptied and then refilled in order.
		doSortCommand(command.getOperations(), sortOperations);
		command.getOperations().clear();
		command.getOperations().addAll(sortOperations);
	}

	/**
	 * 开始执行命令操作排序,递归方法
	 *
	 * @param operations
	 *            待排序的命令操作
	 * @param sortOperations
	 *            排序好的命令操作
	 */
	private void doSortCommand(List<SpeechCommand.Operation> operations, List<SpeechCommand.Operation> sortOperations) {
		if (operations == null && sortOperations == null)
			return;

		SpeechCommand.Operation smallestOperation = null;
		int smallestIntex = 10000;
		for (SpeechCommand.Operation operation : operations) {
			// With <=, the last of several equal orders is picked first. Orders [5,2,2] put the
			// third item first, then the second, then the first.
			if (operation.getOrder() <= smallestIntex) {
				smallestOperation = operation;
				smallestIntex = operation.getOrder();
			}
		}

		if (smallestOperation != null) {
			sortOperations.add(sortOperations.size(), smallestOperation);
			Log.d(TAG, "doSortCommand sortOperations add:dvidmatchedKeyword=" + smallestOperation.getDvidMatchedKeyword() + "valuematchedKeyword="
					+ smallestOperation.getValueMatchedKeyword());
			operations.remove(smallestOperation);
			if (!operations.isEmpty())
				doSortCommand(operations, sortOperations);
		} else {
			return;
		}

	}

	/**
	 * 语句中的ASR关键字排序
	 *
	 * @param foundASRKeywordList
	 *            待排序的ASR关键字列表
	 * @param pinYinMatch
	 *            是否按拼音进行匹配
	 * @return 返回排序后的ASR关键字列表
	 */
	private List<FoundASRKeyword> sortASRKeywordList(List<FoundASRKeyword> foundASRKeywordList, boolean pinYinMatch) {
		if (foundASRKeywordList == null)
			return null;

		List<FoundASRKeyword> sortFoundASRKeywordList = new ArrayList<>();
		doSortASRKeywordList(foundASRKeywordList, sortFoundASRKeywordList, pinYinMatch);

		return sortFoundASRKeywordList;
	}

	/**
	 * 开始执行ASR关键字排序,递归方法
	 *
	 * @param foundASRKeywordList
	 *            待排序的ASR关键字列表
	 * @param sortFoundASRKeywordList
	 *            排序好的ASR关键字列表
	 * @param pinYinMatch
	 *            是否按拼音进行匹配
	 */
	private void doSortASRKeywordList(List<FoundASRKeyword> foundASRKeywordList, List<FoundASRKeyword> sortFoundASRKeywordList, boolean pinYinMatch) {
		if (foundASRKeywordList == null && sortFoundASRKeywordList == null)
			return;

		FoundASRKeyword smallestFoundASRKeyword = null;
		int smallestIntex = 10000;
		// Positions are taken in the whole utterance, or its pinyin form, rather than in the
		// stripped current content.
		String speechResultMath = speechResult;
		if (pinYinMatch) {
			speechResultMath = Util.getPinYin(speechResultMath);
		}
		for (FoundASRKeyword foundASRKeyword : foundASRKeywordList) {
			FoundASRKeyword lastFoundASRKeyword = null;

			String numberKeywordMatchedKey = foundASRKeyword.matchedkeyword;
			// For a repeated keyword, the search starts after a sorted keyword that contains it.
			// In 开灯开空调, the first 开 gets 0 and the next 开 is searched from 1, so it gets 2.
			for (FoundASRKeyword foundSortASRKeyword : sortFoundASRKeywordList) {
				if (foundSortASRKeyword.matchedkeyword.contains(foundASRKeyword.matchedkeyword)) {
					lastFoundASRKeyword = foundSortASRKeyword;
				}
			}

			if (!foundASRKeyword.isPinYinMatched && pinYinMatch)
				numberKeywordMatchedKey = Util.getPinYin(numberKeywordMatchedKey);

			int currentIndex = -1;

			if (lastFoundASRKeyword != null) {
				int lastFoundASRKeywordindex = lastFoundASRKeyword.indexInCommandStr;
				if (pinYinMatch)
					lastFoundASRKeywordindex = lastFoundASRKeyword.pinyinIndexInCommandStr;

				String lastMatchedKey = lastFoundASRKeyword.matchedkeyword;
				if (!lastFoundASRKeyword.isPinYinMatched && pinYinMatch)
					lastMatchedKey = Util.getPinYin(lastMatchedKey);

				currentIndex
						= speechResultMath.indexOf(numberKeywordMatchedKey, lastFoundASRKeywordindex + lastMatchedKey.length());
			} else {
				currentIndex = speechResultMath.indexOf(numberKeywordMatchedKey);
			}

			if (currentIndex == -1)
				continue;

			if (currentIndex <= smallestIntex) {
				smallestFoundASRKeyword = foundASRKeyword;
				smallestIntex = currentIndex;
			}
		}

		if (smallestFoundASRKeyword != null) {
			if (pinYinMatch)
				smallestFoundASRKeyword.pinyinIndexInCommandStr = smallestIntex;
			if (!smallestFoundASRKeyword.isPinYinMatched && pinYinMatch) {
				// When a plain keyword was ranked in pinyin text, its indexInCommandStr is reset
				// to its first position in the plain utterance, while the pinyin position is kept
				// separately.
				smallestFoundASRKeyword.indexInCommandStr = speechResult.indexOf(smallestFoundASRKeyword.matchedkeyword);
			} else {
				smallestFoundASRKeyword.indexInCommandStr = smallestIntex;
			}
			sortFoundASRKeywordList.add(sortFoundASRKeywordList.size(), smallestFoundASRKeyword);
			Log.d(TAG, "doSort sortASRKeywordList add:matchedKeyword=" + smallestFoundASRKeyword.matchedkeyword + "  indexInCommandStr=" + smallestIntex);
			foundASRKeywordList.remove(smallestFoundASRKeyword);
			if (!foundASRKeywordList.isEmpty()) {
				doSortASRKeywordList(foundASRKeywordList, sortFoundASRKeywordList, pinYinMatch);
			}
		} else {
			return;
		}
	}

	/**
	 * Removes the first occurrence of target at or after fromIndex.
	 */
	private static String removeFirstFrom(String text, String target, int fromIndex) {
		// If the target is not found at or after fromIndex, the text is returned unchanged. For
		// 温度25度 with target 25 and start 2, the result is 温度度.
		int index = text.indexOf(target, fromIndex);
		if (index == -1)
			return text;
		return text.substring(0, index) + text.substring(index + target.length());
	}

	/**
	 * Inner, non-static class, so instances belong to the enclosing instance. indexInCommandStr
	 * and pinyinIndexInCommandStr hold 0 until a search or a sort sets them.
	 */
	class FoundASRKeyword {
		public ASRKeyword asrKeyword;
		public String matchedkeyword; // 找到的关键字
		public int indexInCommandStr; // 关键字在命令语句中的位置
		public int pinyinIndexInCommandStr; // 关键字在命令语句(转化为拼音之后)中的位置
		public boolean isPinYinMatched; // 是否通过拼音匹配
		public boolean hasDuplicate; // 是否有重复属性关键字

		public FoundASRKeyword() {
			isPinYinMatched = false;
			hasDuplicate = false;
		}
	}
}
